/*
 * Groups one folder's images with the folder name and a count.
 */
package com.brabeno.kindergarten.tellme;

import java.util.List;

public class ImageBucket {
	public int count = 0; // 文件夹中图片的数量
	public String bucketName; // 文件夹的名称
	public List<ImageItem> imageList; // 文件夹中图片的列表
}
