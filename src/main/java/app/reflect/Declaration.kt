package app.reflect

/**
 * Declaration that has a name and a description.
 */
interface Declaration<T> : DeclarationDescriptor, Annotated {

    /** @return name of the descriptor */
    val name: String

    /** @return description of the descriptor */
    val description: String

}
