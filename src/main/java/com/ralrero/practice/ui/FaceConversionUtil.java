/*
 * Loads emoji definitions into one shared instance, then serves them as fixed-size selection pages
 * and as a code-to-image lookup. getFileText fills emojiMap and emojiLists together from the asset
 * file, and getExpressionString calls it first when the map is empty. addFace wraps a single
 * drawable as an image span, while getExpressionString rewrites codes into img tags.
 */
package com.ralrero.practice.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ralrero.practice.R;
import com.ralrero.practice.domain.ChatEmoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：读取assets/emoji（每行"代码,图片名"），分页供选择，并在文本与图片间转换
 */
public class FaceConversionUtil {
	private static final int pageSize = 31;// 每页表情数，加删除键为4行8列
	private static FaceConversionUtil mFaceConversionUtil;
	/** 表情分页，每页末尾为删除键 */
	public ArrayList<ArrayList<ChatEmoji>> emojiLists = new ArrayList<ArrayList<ChatEmoji>>();
	/** 表情代码与图片名 */
	private HashMap<String, String> emojiMap = new HashMap<String, String>();

	private FaceConversionUtil() {
	}

	public static FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 读取表情定义，只在第一次调用时加载
	 */
	public void getFileText(Context context) {
		// Repeated calls do nothing once pages exist; if the file gave no entries, the load runs
		// again on the next call.
		if (!emojiLists.isEmpty()) {
			return;
		}
		ArrayList<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] text = line.split(",");
				if (text.length < 2) {
					continue;
				}
				// getIdentifier returns 0 when no drawable has that name, and the entry is still
				// kept.
				int resId = context.getResources().getIdentifier(text[1],
						"drawable", context.getPackageName());
				emojiMap.put(text[0], text[1]);
				emojis.add(new ChatEmoji(resId, text[0]));
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 分页，不足一页的用空格补齐，末尾加删除键
		for (int i = 0; i < emojis.size(); i += pageSize) {
			ArrayList<ChatEmoji> page = new ArrayList<ChatEmoji>(emojis.subList(i,
					Math.min(i + pageSize, emojis.size())));
			while (page.size() < pageSize) {
				page.add(new ChatEmoji(0, ""));
			}
			page.add(new ChatEmoji(R.drawable.f_del, ""));
			emojiLists.add(page);
		}
	}

	/**
	 * 表情代码显示为图片
	 */
	public SpannableString addFace(Context context, int imgId, String spannableString) {
		// 24 dp in pixels, for example 48 px at density 2; the image covers the whole string.
		int size = (int) (24 * context.getResources().getDisplayMetrics().density);
		Drawable drawable = context.getResources().getDrawable(imgId);
		drawable.setBounds(0, 0, size, size);
		SpannableString spannable = new SpannableString(spannableString);
		spannable.setSpan(new ImageSpan(drawable), 0, spannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * 把文本中的表情代码换成<img src='图片名'/>，供Html.fromHtml显示
	 */
	public String getExpressionString(Context context, String str) {
		if (emojiMap.isEmpty()) {
			getFileText(context);
		}
		// Each match is a bracket pair with no brackets inside, brackets included, so a lookup
		// only succeeds when the file's code also carries its brackets.
		Matcher matcher = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = emojiMap.get(matcher.group());
			// quoteReplacement stops a $ or \ in an image name from being read as a group
			// reference; unknown codes are written back unchanged.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(
					name == null ? matcher.group() : "<img src='" + name + "'/>"));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
