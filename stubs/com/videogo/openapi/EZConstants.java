// Stand-in for the Ezviz camera SDK (com.videogo): the video levels a camera streams at.
package com.videogo.openapi;

public class EZConstants {
	public enum EZVideoLevel {
		VIDEO_LEVEL_FLUNET(0), VIDEO_LEVEL_BALANCED(1), VIDEO_LEVEL_HD(2);

		private final int level;

		EZVideoLevel(int level) {
			this.level = level;
		}

		public int getVideoLevel() {
			return level;
		}
	}
}
