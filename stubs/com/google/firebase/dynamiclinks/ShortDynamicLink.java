// Stand-in for Firebase Dynamic Links' ShortDynamicLink: the result of a short-link build.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
