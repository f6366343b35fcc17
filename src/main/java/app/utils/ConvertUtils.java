/*
 * Null-tolerant conversions from strings to primitives, plus Android conversions between px, dip
 * and sp. Each parser returns a caller-given default, or zero or false, when the input is empty
 * per StringUtils.isNullOrEmpty or does not parse. The unit helpers read DisplayMetrics from a
 * passed Context or from AppContext.get(). The dip and sp helpers round by adding 0.5 before the
 * int cast, while dipToPX truncates.
 */
package app.utils;

import app.im.AppContext;

import android.content.Context;
import android.util.TypedValue;

public class ConvertUtils {
	public static String toString(String data) {
		return StringUtils.isNullOrEmpty(data) ? "" : data;
	}
	
	public static String toString(Object data) {
		return StringUtils.isNullOrEmpty(data) ? "" : data.toString();
	}

	public static int toInt(String data) {
		return toInt(data, 0);
	}

	public static int toInt(String data, int def) {
		int result = def;
		// Integer.parseInt does not trim, so " 5" and "12a" fall back to def, as does any value
		// outside int range.
		if (!StringUtils.isNullOrEmpty(data)) {
			try {
				result = Integer.parseInt(data);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public static boolean toBoolean(String data) {
		return toBoolean(data, false);
	}

	public static boolean toBoolean(String data, boolean def) {
		boolean result = def;
		if (!StringUtils.isNullOrEmpty(data)) {
			// The words match case-insensitively, but digits only as "0" or "1"; any other text,
			// such as "yes" or "2", leaves def.
			if ("false".equalsIgnoreCase(data) || "0".equals(data)) {
				result = false;
			} else if ("true".equalsIgnoreCase(data) || "1".equals(data)) {
				result = true;
			}
		}
		return result;
	}
	
	public static float toFloat(String data) {
        return toFloat(data, 0f);
    }

    public static float toFloat(String data, float def) {
        float result = def;
        if (!StringUtils.isNullOrEmpty(data)) {
            try {
                // Unlike the integer parsers, Float.parseFloat trims surrounding whitespace and
                // accepts forms like "1e3" or "NaN".
                result = Float.parseFloat(data);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    public static long toLong(String data) {
        return toLong(data, 0);
    }

    public static long toLong(String data, long def) {
        long result = def;
        if (!StringUtils.isNullOrEmpty(data)) {
            try {
                result = Long.parseLong(data);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }
    
    public static short toShort(String data) {
        return toShort(data, (short)0);
    }

    public static short toShort(String data, short def) {
        short result = def;
        if (!StringUtils.isNullOrEmpty(data)) {
            // Values outside the short range, e.g. "40000", throw NumberFormatException and give
            // def.
            try {
                result = Short.parseShort(data);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }
	
	/** 转换dip为px */
	public static int dipToPX(Context ctx, float dipValue) {
		// applyDimension multiplies by density and the cast truncates: 3 dip at density 1.5 gives
		// 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, ctx.getResources().getDisplayMetrics());
	}
	
	/** px转换dip */
	public static int px2dip(float pxValue) {
		final float scale = AppContext.get().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds non-negative results to the nearest int: 100 px at density 1.5 is
		// 66.67, returned as 67.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**将px转换为sp*/ 
	public static int px2sp(float pxValue) {
		// Scales by the font scale, so the user's system font size is taken into account.
		return (int) (pxValue / AppContext.get().getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
	
	/** dip转换px */
	public static int dip2px(float dipValue) {
		return ConvertUtils.dip2px(dipValue, AppContext.get());
	}
	
	/** dip转换px */
	public static int dip2px(float dipValue, Context ctx) {
		// With no Context there is no density, so the dip value comes back unscaled, truncated to
		// int.
		if (ctx == null)
			return (int) dipValue;
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// 3 dip at density 1.5 gives 4.5 + 0.5, returned as 5, one more than dipToPX gives for the
		// same input.
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**将sp转换为px*/ 
	public static int sp2px(float spValue) {
		// Like px2sp, this scales by the font scale.
		return (int) (spValue * AppContext.get().getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

}
