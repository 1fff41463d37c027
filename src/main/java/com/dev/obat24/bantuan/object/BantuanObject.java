package com.dev.obat24.bantuan.object;

/**
 * Help content. Each Data is one entry: an HTML title and an HTML body, given either as
 * description (FAQ, terms of use) or as text.
 */
public class BantuanObject {

    public static class Data {
        private String title;
        private String description;
        private String text;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getText() {
            return text;
        }
    }
}
