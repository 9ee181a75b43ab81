package com.zallalio.commonutilits;

public class StorageInfo {
    public String path;
    public String type;
    public String name;
    public long freeSize;
    public long totalSize;
    public int deviceType;

    @Override
    public String toString() {
        return "StorageInfo{" +
                "path='" + path + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", freeSize=" + formatSize(freeSize) +
                ", totalSize=" + formatSize(totalSize) +
                ", deviceType=" + deviceType +
                '}';
    }
    /**
     * The unit is chosen by powers of 1024, e.g. 1536 gives "1.5 KB". Exactly
     * 1024 gives "1024 B". Values above 100 MB or 100 KB lose the decimal, e.g. "150 MB". Negative
     * sizes fall through to bytes.
     */
    public static String formatSize(long size) {
        if (size >= 1024 * 1024 * 1024) {
            float sizeF = (float) size / (1024 * 1024 * 1024);
            return String.format("%.1f GB", sizeF);
        }else if(size >= 1024 * 1024){
            float sizeF = (float) size / (1024 * 1024);
            if(sizeF > 100){
                return String.format("%.0f MB", sizeF);
            }
            return String.format("%.1f MB", sizeF);
        }
        else if (size > 1024) {
            float sizeF = (float) size / (1024);
            if(sizeF > 100){
                return String.format("%.0f KB", sizeF);
            }
            return String.format("%.1f KB", sizeF);
        }
        return String.format("%d B", size);

    }

}
