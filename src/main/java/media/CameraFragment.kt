package media

import androidx.fragment.app.Fragment

class CameraFragment : Fragment()
