package media

import androidx.fragment.app.Fragment

class DevicePhotosFragment : Fragment()
