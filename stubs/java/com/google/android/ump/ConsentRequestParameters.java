// Stand-in for Google UMP (com.google.android.ump), which is not served here; not the real library.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
