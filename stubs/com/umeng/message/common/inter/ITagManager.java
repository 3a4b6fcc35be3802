// Stand-in for UMeng push's tag manager contract: only its Result type is used.
package com.umeng.message.common.inter;

public interface ITagManager {

	class Result {
		public String errors = "";
	}
}
