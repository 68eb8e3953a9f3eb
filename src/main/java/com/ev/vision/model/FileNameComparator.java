package com.ev.vision.model;

import com.ev.vision.util.FileUtils;

import java.io.File;

/**
 * Sorts by the number in the file name, largest first. Equal numbers give 0.
 */
public final class FileNameComparator implements Comparable {
    public String filePath; // 文件路径地址
    public int suffixMode; // 为1时去掉图片的前缀和后缀

    @Override
    public final int compareTo(Object o) {
        return compareFileNames((FileNameComparator)o);
    }

    /**
     * 文件名的比较
     * @param o 对象
     * @return 比较的结果
     */
    private int compareFileNames(FileNameComparator o) {
        int ret;
        File file1 = new File(filePath);
        File file2 = new File(o.filePath);
        // The stripped name must parse as a long. Otherwise it counts as 0, so it sorts after
        // every numbered name, whichever side it is on.
        long num1 = 0;
        long num2 = 0;
        try {
            num1 = Long.valueOf(stripNameParts(file1.getName(), suffixMode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            num2 = Long.valueOf(stripNameParts(file2.getName(), o.suffixMode));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ret = Long.compare(num2, num1);
        return ret;
    }

    /**
     * 删除图片前缀和后缀
     * @param filename 图片的文件名
     * @return 真实的文件名
     */
    private static String stripNameParts(String filename, int suffixMode) {
        StringBuilder sb = new StringBuilder(filename);
        int pathLenght = sb.length();
        if (suffixMode == 1) {
            // Mode 1 trims the jpg extension and image prefix by their lengths. Other modes drop
            // the last 4 characters and everything through the last underscore, so "img_123.jpg"
            // becomes "123".
            sb.delete(pathLenght - FileUtils.jpgExtension.length(), pathLenght);
            sb.delete(0, FileUtils.imagePrefix.length());
        } else {
            int index = sb.lastIndexOf("_");
            sb.delete(pathLenght - 4, pathLenght);
            sb.delete(0, index + 1);
        }

        return sb.toString();
    }

}
