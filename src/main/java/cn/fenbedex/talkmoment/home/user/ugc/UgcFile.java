/*
 * Holds one shared file parsed from a JSON object: the download URL from the "src" key plus a
 * FileInfo with type, upload time, publisher id, base name and size. getIconRes and getIconColor
 * map the file type to an icon and a background color for display. Both check the same list of
 * types with case-insensitive matches, so adding a type means adding it to both.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;

import zmcn.fenbedex.zm.R;

public class UgcFile {

    public String fileUrl;
    public FileInfo info;

    public static class FileInfo {
        /**
         * Size in bytes, as FileItemView formats it.
         */
        long size;
        String fileType;
        int publisherUid;
        /**
         * Only the last path element of the JSON name, see baseName.
         */
        String fileName;
        long uploadTime;

        String label;
    }

    /**
     * Leaves every field null or zero; callers must set info before using the icon methods.
     */
    public UgcFile() {

    }

    /**
     * Keys are read with opt*, so missing ones give "" or 0. If json fails ClickGuard.isJson or
     * cannot be parsed, info stays null. getIconRes and getIconColor dereference info, so they
     * need a parsed instance.
     */
    public UgcFile(String json) {
        if(ClickGuard.isJson(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                this.fileUrl = jsonObject.optString("src");
                this.info = new FileInfo();
                this.info.fileType = jsonObject.optString("fileType");
                this.info.uploadTime = jsonObject.optLong("uploadTime");
                this.info.publisherUid = jsonObject.optInt("publisherUid");
                this.info.fileName = baseName(jsonObject.optString("fileName"));
                this.info.size = jsonObject.optLong("size");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the last path element only, so "dir/sub/report.pdf" becomes "report.pdf", and a name
     * whose last element is "." or ".." becomes "". FileItemView appends this name to the download
     * directory, so it has to be a single path element.
     */
    private static String baseName(String name) {
        String base = new File(name).getName();
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }

    public int getIconRes() {
        // The constant is the receiver of each check, so a null or empty type falls through to the
        // unknown icon without throwing; "PDF" matches "pdf" and gives file_pdf.
        if("txt".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_txt;
        } else if("doc".equalsIgnoreCase(info.fileType) ||
                "docx".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_word;
        } else if("xls".equalsIgnoreCase(info.fileType) ||
                "xlsx".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_xls;
        } else if("ppt".equalsIgnoreCase(info.fileType) ||
                "pptx".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_ppt;
        } else if("pdf".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_pdf;
        } else if("jpg".equalsIgnoreCase(info.fileType) ||
                "jpeg".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_pic;
        } else if("png".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_pic;
        } else if("wma".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_audio;
        } else if("mp3".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_audio;
        } else if("mp4".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_video;
        } else if("rar".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_zip;
        } else if("zip".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_zip;
        } else if("apk".equalsIgnoreCase(info.fileType)) {
            return R.drawable.file_apk;
        } else {
            return R.drawable.file_unknown;
        }
    }

    public int getIconColor() {
        // Same type order as getIconRes; types that share an icon share a color, so jpg, jpeg and
        // png all give 0xFFFFEBE3.
        if("txt".equalsIgnoreCase(info.fileType)) {
            return 0xFFE2FCFF;
        } else if("doc".equalsIgnoreCase(info.fileType) ||
                "docx".equalsIgnoreCase(info.fileType)) {
            return 0xFFDFEFFF;
        } else if("xls".equalsIgnoreCase(info.fileType) ||
                "xlsx".equalsIgnoreCase(info.fileType)) {
            return 0xFFE7FEF4;
        } else if("ppt".equalsIgnoreCase(info.fileType) ||
                "pptx".equalsIgnoreCase(info.fileType)) {
            return 0xFFFFECE9;
        } else if("pdf".equalsIgnoreCase(info.fileType)) {
            return 0xFFFFE4E6;
        } else if("jpg".equalsIgnoreCase(info.fileType) ||
                "jpeg".equalsIgnoreCase(info.fileType)) {
            return 0xFFFFEBE3;
        } else if("png".equalsIgnoreCase(info.fileType)) {
            return 0xFFFFEBE3;
        } else if("wma".equalsIgnoreCase(info.fileType)) {
            return 0xFFE2EFFE;
        } else if("mp3".equalsIgnoreCase(info.fileType)) {
            return 0xFFE2EFFE;
        } else if("mp4".equalsIgnoreCase(info.fileType)) {
            return 0xFFE9E9FC;
        } else if("rar".equalsIgnoreCase(info.fileType)) {
            return 0xFFFFF4E5;
        } else if("zip".equalsIgnoreCase(info.fileType)) {
            return 0xFFFFF4E5;
        } else if("apk".equalsIgnoreCase(info.fileType)) {
            return 0xFFF2FFE9;
        } else {
            return 0xFFECF0F3;
        }
    }
}
