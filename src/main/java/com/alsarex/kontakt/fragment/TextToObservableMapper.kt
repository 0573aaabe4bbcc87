/*
 * RxJava mapping function that wraps each string in an Observable, which emits only that value and
 * then completes.
 */
package com.alsarex.kontakt.fragment

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class TextToObservableMapper internal constructor() : Function<String, ObservableSource<String>> {

    override fun apply(text: String): ObservableSource<String> {
        return Observable.just(text)
    }

}
