/*
 * Returns the default locale's language when it is "en", otherwise "zh-CN".
 */
package util;

import java.util.Locale;

public class LanguageUtil {
	public static String getLanguage(){
		Locale Local = Locale.getDefault();
		String language =  Local.getLanguage();
		if(!"en".equals(language)){
			language = "zh-CN";
		}
		return language;
	}
}
