// Stand-in for Firebase App Indexing's Indexable: one indexed page (name, description, image, url).
package com.google.firebase.appindexing;

/**
 * Holds only the four fields its builder sets.
 */
public class Indexable {
    public final String name;
    public final String description;
    public final String image;
    public final String url;

    Indexable(String name, String description, String image, String url) {
        this.name = name;
        this.description = description;
        this.image = image;
        this.url = url;
    }

    public static class Builder {
        private String name;
        private String description;
        private String image;
        private String url;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setImage(String image) { this.image = image; return this; }
        public Builder setUrl(String url) { this.url = url; return this; }
        /**
         * Builds with any field left null, while the real builder refuses an Indexable without a
         * name or URL.
         */
        public Indexable build() { return new Indexable(name, description, image, url); }
    }
}
