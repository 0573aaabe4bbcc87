package files

/** The input's files: kept in [directory], shared through the file provider [authority]. */
class FileUploadHandlerStub(val authority: String, val directory: String) : DraftProvider
