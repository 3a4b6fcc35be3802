/*
 * Serializable record of one image: its id, thumbnail path, full path and selection flag.
 */
package com.brabeno.kindergarten.tellme;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId; // 图片ID
	public String thumbnailPath; // 图片缩略图路径
	public String imagePath; // 图片保存的路径
	public boolean isSelected = false; // 图片是否被选中的状态
}
