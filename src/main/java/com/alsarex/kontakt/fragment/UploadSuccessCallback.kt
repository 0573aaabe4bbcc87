/*
 * Reloads the fragment's comments through loadComments(true) when the API action succeeds.
 */
package com.alsarex.kontakt.fragment

import api.APIManager

class UploadSuccessCallback(private val fragment: TreeCommentsFragment) :
    APIManager.ActionCallback() {
    override fun onSuccess() {
        fragment.loadComments(true)
    }
}
