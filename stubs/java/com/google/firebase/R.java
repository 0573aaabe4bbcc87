// Stands in for com.google.firebase.R, the resource class of the Firebase library. The app reads
// only a few view ids through it; they are the app's own ids of the same names.
package com.google.firebase;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int icon = com.alsarex.kontakt.R.id.icon;
        public static final int text = com.alsarex.kontakt.R.id.text;
        public static final int title = com.alsarex.kontakt.R.id.title;

        private id() {
        }
    }
}
