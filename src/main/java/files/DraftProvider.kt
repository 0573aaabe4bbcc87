package files

/** Where the input keeps the files it makes, e.g. photos taken for an attachment. */
interface DraftProvider
