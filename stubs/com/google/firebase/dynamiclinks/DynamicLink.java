// Stand-in for Firebase Dynamic Links' DynamicLink: the long link is built from its parameters,
// and the short link is shortened locally (a code from the long link's CRC32 on the same host).
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Long links carry the set parameters as query values on the domain prefix.
 */
public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters android;
        private SocialMetaTagParameters social;
        private Uri longLink;

        public Builder setLink(Uri link) { this.link = link; return this; }
        public Builder setDomainUriPrefix(String prefix) { this.domainUriPrefix = prefix; return this; }
        public Builder setAndroidParameters(AndroidParameters p) { this.android = p; return this; }
        public Builder setSocialMetaTagParameters(SocialMetaTagParameters p) { this.social = p; return this; }
        public Builder setLongLink(Uri longLink) { this.longLink = longLink; return this; }

        public DynamicLink buildDynamicLink() {
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon();
            if (link != null) b.appendQueryParameter("link", link.toString());
            if (android != null) {
                b.appendQueryParameter("apn", android.packageName);
                b.appendQueryParameter("amv", String.valueOf(android.minimumVersion));
            }
            if (social != null) {
                if (social.title != null) b.appendQueryParameter("st", social.title);
                if (social.description != null) b.appendQueryParameter("sd", social.description);
                if (social.imageUrl != null) b.appendQueryParameter("si", social.imageUrl.toString());
            }
            return new DynamicLink(b.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            CRC32 crc = new CRC32();
            // Only a link given to setLongLink is shortened here, while the real builder can also
            // shorten one made from the link, prefix and parameters set on it; the task is already
            // complete, where the real one waits on the link service.
            crc.update(longLink.toString().getBytes(StandardCharsets.UTF_8));
            final Uri shortLink = new Uri.Builder().scheme(longLink.getScheme())
                    .encodedAuthority(longLink.getEncodedAuthority())
                    .appendPath(Long.toString(crc.getValue(), 36)).build();
            return Tasks.forResult((ShortDynamicLink) new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }
    }

    public static class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) { this.packageName = packageName; }
            public Builder setMinimumVersion(int v) { this.minimumVersion = v; return this; }
            public AndroidParameters build() { return new AndroidParameters(packageName, minimumVersion); }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) { this.title = title; return this; }
            public Builder setDescription(String description) { this.description = description; return this; }
            public Builder setImageUrl(Uri imageUrl) { this.imageUrl = imageUrl; return this; }
            public SocialMetaTagParameters build() { return new SocialMetaTagParameters(title, description, imageUrl); }
        }
    }
}
