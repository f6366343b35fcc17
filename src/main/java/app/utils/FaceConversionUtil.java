/*
 * Turns bracketed emotion names in text into image spans and builds the paged emotion lists for a
 * picker. loadEmotionData, reached through initAKEmotionData, fills shared static state: a map
 * from bracketed name to drawable-backed item, the list of those items, a list of items parsed
 * from EmojiUtils strings, and fixed-size pages of both lists ending in a delete item.
 * getExpressionString and getMotionCount look names up in that map, so until the data is loaded no
 * text gets spans and every count is zero.
 */
package app.utils;

import app.im.R;
import app.im.module.CharacterItem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FaceConversionUtil {
	private static List<CharacterItem> emotions = new ArrayList<CharacterItem>();
	private static List<CharacterItem> akeyEmotions = new ArrayList<CharacterItem>();
	private static List<CharacterItem> asimEmotions = new ArrayList<CharacterItem>();
	/**
	 * Keys are the exact bracketed names, so lookup is case-sensitive even though the regexes are
	 * compiled CASE_INSENSITIVE; "[ok]" does not find "[OK]".
	 */
	private static HashMap<String, CharacterItem> emotionsByCharacter = new HashMap<String, CharacterItem>();
	/**
	 * Pages of akeyEmotions, each 20 slots padded with blanks and followed by a delete item.
	 */
	public static List<List<CharacterItem>> akeyPages = new ArrayList<List<CharacterItem>>();
	/**
	 * Pages of asimEmotions, built only when loadEmotionData is given a page size of 17.
	 */
	public static List<List<CharacterItem>> asimPages = new ArrayList<List<CharacterItem>>();

	public static SpannableString getExpressionString(Context context, String str, int faceSize) {
		return getExpressionString(context, str, 0, faceSize);
	}

	public static SpannableString getExpressionString(Context context, String str, int start, int faceSize) {
		SpannableString spannableString = new SpannableString(str);
		// Matches '[', then one or more non-']' characters, then ']', so "[]" never matches and
		// "[[a]" matches as a whole.
		String zhengze = "\\[[^\\]]+\\]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		try {
			applyExpressionSpans(context, spannableString, sinaPatten, start, faceSize);
		} catch (Exception e) {
			Logger.w("FaceConversionUtil", "del- excp");
		}
		return spannableString;
	}
	
	public static int getMotionCount(SpannableString spannableString, Context context, int startFrom) {
		int count = 0;
		String zhengze = "\\[[^\\]]+\\]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		Matcher m = sinaPatten.matcher(spannableString);
		// Finds the first known emotion at or after startFrom, counts it, recurses from its end
		// and stops this loop; for "[微笑][x]" the first counts and the recursion skips the unknown
		// [x], giving 1.
		while (m.find()) {
			String faceName = m.group();
			int position = m.start();
			if (position < startFrom)
				continue;
			// bracketed text that is not a known emotion is skipped
			CharacterItem item = emotionsByCharacter.get(faceName);
			// Items with id 0 are skipped just as in applyExpressionSpans, so both methods agree
			// on what counts.
			if (item == null || item.getId() == 0)
				continue;

			count++;
			position += faceName.length();
			if (position < spannableString.length())
				count += getMotionCount(spannableString, context, position);
			break;
		}
		return count;
	}
	
    public static SpannableString addFace(Context context, int imgResId, String strimg) {
        if (TextUtils.isEmpty(strimg))
            return null;
        Drawable d = context.getResources().getDrawable(imgResId);
        // The size is fixed at 60 by 60 pixels, unlike getExpressionString, which takes faceSize.
        d.setBounds(0, 0, 60, 60);
        ImageSpan span = new ImageSpan(d);
        SpannableString spannableString = new SpannableString(strimg);
        spannableString.setSpan(span, 0, strimg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
	

	private static void applyExpressionSpans(Context context, SpannableString spannableString, Pattern sinaPatten, int startFrom,
			int faceSize) {
		Matcher m = sinaPatten.matcher(spannableString);
		// Each call spans one match and hands the rest to a nested call, so recursion depth grows
		// by one per emotion found.
		while (m.find()) {
			String faceName = m.group();
			int position = m.start();
			if (position < startFrom)
				continue;
			CharacterItem item = emotionsByCharacter.get(faceName);
			if (item == null)
				continue;
			int id = item.getId();
			if (id == 0)
				continue;
			Drawable d = context.getResources().getDrawable(id);
			d.setBounds(0, 0, faceSize, faceSize);
			ImageSpan span = new ImageSpan(d);
			int end = m.start() + faceName.length();
			// INCLUSIVE_EXCLUSIVE means text inserted right at the span's start joins it, while
			// text inserted at its end does not.
			spannableString.setSpan(span, m.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			if (end < spannableString.length()) {
				applyExpressionSpans(context, spannableString, sinaPatten, end, faceSize);
			}
			break;
		}
	}

	public static void initAKEmotionData() {
		List<String> list = EmojiUtils.getEmojiList();
		// 17 is the page size for asimEmotions and also the value that turns on building
		// asimPages.
		loadEmotionData(list, 17);
	}
	

	private static void loadEmotionData(List<String> list, final int EMOTIONS_PAGE_COUNT) {
		if (list == null) {
			Logger.w("FaceConversionUtil", "emoji:" + list);
			return;
		}
		// The lists are cleared but emotionsByCharacter is not; repeated loads rewrite the same
		// keys.
		emotions.clear();
		akeyEmotions.clear();
		asimEmotions.clear();
		akeyPages.clear();
		asimPages.clear();
		try {
			for (String str : list) {
				CharacterItem cb = new CharacterItem();
				// Takes the text between the first '>' and the first '</'; a string without '</'
				// makes substring throw, the outer catch swallows it, and the load stops partway
				// with no asim data built.
				String e = str.trim();
				int sj = e.indexOf(">");
				int ej = e.indexOf("</");
				// Every item from the list gets the same fixed id and none is put in
				// emotionsByCharacter, so these items never produce spans.
				cb.setId(4616);
				cb.setCharacter(e.substring(sj + 1, ej));
				akeyEmotions.add(cb);
			}
			// ids and strids are parallel arrays of 34 entries each: index i pairs a drawable with
			// its bracketed name, and the length of ids sets the loop count.
			int[] ids = { R.drawable.smile, R.drawable.sui, R.drawable.frightened, R.drawable.confused, R.drawable.sweat,
					R.drawable.cool, R.drawable.angry, R.drawable.tears, R.drawable.tongue, R.drawable.awkward, R.drawable.poor,
					R.drawable.love, R.drawable.laugh, R.drawable.blush, R.drawable.greedy, R.drawable.speechless,
					R.drawable.devil, R.drawable.cry, R.drawable.sleep, R.drawable.bye, R.drawable.grin, R.drawable.comfort,
					R.drawable.shutup, R.drawable.despise, R.drawable.applaud, R.drawable.laugh_2, R.drawable.rose,
					R.drawable.dislike, R.drawable.like, R.drawable.ok, R.drawable.struggle, R.drawable.yeah, R.drawable.heart,
					R.drawable.broken_heart };
			String[] strids = { "[微笑]", "[衰]", "[惊吓]", "[问号]", "[流汗]", "[酷]", "[愤怒]", "[流泪]", "[吐舌头]", "[尴尬]", "[装可怜]",
					"[爱心]", "[大笑]", "[害羞]", "[馋]", "[无语]", "[抓狂]", "[大哭]", "[睡觉]", "[再见]", "[捂嘴笑]", "[摸头]", "[闭嘴]",
					"[鄙视]", "[鼓掌]", "[哈哈]", "[玫瑰]", "[吐槽]", "[点赞]", "[OK]", "[奋斗]", "[胜利]", "[心]", "[心碎]" };
			int len = ids.length;

			for (int i = 0; i < len; i++) {
				CharacterItem em = new CharacterItem();
				em.setId(ids[i]);
				em.setCharacter(strids[i]);
				asimEmotions.add(em);
				emotionsByCharacter.put(strids[i], em);
			}
			if (EMOTIONS_PAGE_COUNT == 17) {
				// 34 items at 17 per page gives ceil(2.0) = 2 full pages.
				int pageCount = (int) Math.ceil(asimEmotions.size() / (double) EMOTIONS_PAGE_COUNT);
				for (int i = 0; i < pageCount; i++) {
					asimPages.add(buildAsimPage(i));
				}
			}
			// Rounding up keeps a partial final page; e.g. 45 items make 3 pages, the last holding
			// 5.
			int pageCount = (int) Math.ceil(akeyEmotions.size() / 20.0);
			for (int i = 0; i < pageCount; i++) {
				akeyPages.add(buildAkeyPage(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static List<CharacterItem> buildAkeyPage(int page) {
		int startIndex = page * 20;
		int endIndex = startIndex + 20;
		if (endIndex > akeyEmotions.size())
			endIndex = akeyEmotions.size();
		List<CharacterItem> list = new ArrayList<CharacterItem>();
		list.addAll(akeyEmotions.subList(startIndex, endIndex));
		// Pads with blank items to 20, so the delete item always sits at index 20 and each page
		// has 21 entries.
		if (list.size() < 20) {
			for (int i = list.size(); i < 20; i++) {
				CharacterItem bean = new CharacterItem();
				list.add(bean);
			}
		}
		if (list.size() == 20) {
			CharacterItem bean = new CharacterItem();
			bean.setId(R.drawable.face_del_icon);
			bean.setCharacter("delete");
			list.add(bean);
		}
		return list;
	}

	private static List<CharacterItem> buildAsimPage(int page) {
		int startIndex = page * 17;
		int endIndex = startIndex + 17;
		if (endIndex > asimEmotions.size())
			endIndex = asimEmotions.size();
		List<CharacterItem> list = new ArrayList<CharacterItem>();
		list.addAll(asimEmotions.subList(startIndex, endIndex));
		// A short final page is handled by its size: 13 to 16 items pad to 17 and get delete at
		// index 17; 7 to 11 pad to 11 and get delete at index 11; exactly 12, or 6 and fewer, come
		// back unpadded with no delete.
		if (list.size() < 17) {
			if (list.size() > 12) {
				for (int i = list.size(); i < 17; i++) {
					CharacterItem bean = new CharacterItem();
					list.add(bean);
				}
			} else if (list.size() > 6 && list.size() < 12) {
				for (int i = list.size(); i < 11; i++) {
					CharacterItem bean = new CharacterItem();
					list.add(bean);
				}
				if (list.size() == 11) {
					CharacterItem bean = new CharacterItem();
					bean.setId(R.drawable.face_del_icon);
					bean.setCharacter("delete");
					list.add(bean);
				}
			}
		}
		if (list.size() == 17) {
			CharacterItem bean = new CharacterItem();
			bean.setId(R.drawable.face_del_icon);
			bean.setCharacter("delete");
			list.add(bean);
		}
		return list;
	}

	public static boolean isAkeyEmotion(String str) {
		if (str != null) {
			// A linear scan for an exact match on the extracted text; null never matches.
			for (CharacterItem emotion : akeyEmotions) {
				if (str.equals(emotion.getCharacter())) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isAkeyEmotionForAsim(String str) {
		if (str != null) {
			for (CharacterItem emotion : asimEmotions) {
				if (str.equals(emotion.getCharacter())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static int getNormalStringCount(SpannableString spannableString) {
		int length = spannableString.length();
		String zhengze = "\\[[^\\]]+\\]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		Matcher m = sinaPatten.matcher(spannableString);
		// Subtracts every bracketed run, whether it is a known emotion or not: "hi[酷]" has length
		// 5 and returns 2.
		while (m.find()) {
			String faceName = m.group();
			length -= faceName.length();
		}
		return length < 0 ? 0 : length;
	}
}
