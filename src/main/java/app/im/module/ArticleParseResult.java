/*
 * A Gson model of the parse answer that holds its own return code and description fields and nests
 * the article details in ArticleInfo.
 */
package app.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * The app server's parse of an article link (/app/parse_content_url): return code (0 on success),
 * description, and the article's title, title image, summary and link.
 */
public class ArticleParseResult {

    @SerializedName("return_code")
    public int returnCode;

    @SerializedName("description")
    public String description;

    /**
     * Filled from the nested article_info object; it stays null when the answer has none.
     */
    @SerializedName("article_info")
    private ArticleInfo articleInfo;

    public ArticleInfo getArticleInfo() {
        return articleInfo;
    }

    @Override
    public String toString() {
        return "ArticleParseResult{returnCode=" + returnCode + ", description='" + description + "', articleInfo="
                + articleInfo + "}";
    }

    public static class ArticleInfo {

        /**
         * These fields carry no SerializedName, so Gson matches them by field name and they must
         * keep the JSON keys' spelling.
         */
        private String title;

        private String title_img_url;

        private String description;

        private String content_url;

        public String getTitle() {
            return title;
        }

        public String getTitle_img_url() {
            return title_img_url;
        }

        public String getDescription() {
            return description;
        }

        public String getContent_url() {
            return content_url;
        }

        @Override
        public String toString() {
            return "ArticleInfo{title='" + title + "', title_img_url='" + title_img_url + "', description='"
                    + description + "', content_url='" + content_url + "'}";
        }
    }
}
