/*
 * Splits a raw pay answer into a map of key/value pairs; the getters read that map by key and give
 * null for a key that was absent or malformed.
 */
package com.bt.tvgrabfish;

import java.util.HashMap;
import java.util.Map;

/** PayTask 的返回结果，格式为 key={value};key={value} */
public class PayResult {
	private Map<String, String> values = new HashMap<String, String>();

	public PayResult(String rawResult) {
		// 只在下一个 key={ 之前的 ';' 处分开，value 里的 ';' 保留
		for (String param : rawResult.split(";(?=\\w+=\\{)")) {
			int start = param.indexOf("={");
			// lastIndexOf keeps inner braces in the value. For memo={}, start is 4, end is 6 and
			// the value is empty. A part without ={ or without a closing brace after it is
			// skipped.
			int end = param.lastIndexOf('}');
			if (start > 0 && end > start) {
				values.put(param.substring(0, start), param.substring(start + 2, end));
			}
		}
	}

	public String getResultStatus() {
		return values.get("resultStatus");
	}

	public String getResult() {
		return values.get("result");
	}
}
