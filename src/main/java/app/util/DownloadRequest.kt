package app.util

/**
 * What DownloadHelper.enqueueDownload fetches: the source url, the file name it is saved under in
 * Downloads (also the notification title) and the notification description.
 */
class DownloadRequest(val url: String?, val fileName: String?, val description: String?)
