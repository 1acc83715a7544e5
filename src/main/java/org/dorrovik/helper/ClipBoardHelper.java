/*
 * Checks the system clipboard, or a given clip, for text that starts with a tab-separated "Time
 * Span / Agent Name" header, and captures five fields from a later row. A successful check leaves
 * the text and matcher in the single shared instance. showDialog then reads those captured groups
 * to build a confirmation dialog, whose positive and neutral actions come from the caller.
 */
package org.dorrovik.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorrovik.R;

/**
 * Detects pasted agent stats in the clipboard and asks the user whether to upload them.
 */
public class ClipBoardHelper {
	static ClipBoardHelper _instance = null;

	/**
	 * Every check that reads text overwrites both fields, even when the match fails, so the
	 * getters always reflect the latest check.
	 */
	Matcher matcher;
	String pasteData;

	/**
	 * DOTALL lets the greedy .+ run to the end and backtrack, so the captured fields come from the
	 * latest line start where five tab-terminated fields still match.
	 */
	Pattern pattern = Pattern.compile(""
			+ "^Time Span\\tAgent Name.+"
			+ "^(.+?)" + "\\t"
			+ "(.+?)" + "\\t"
			+ "(.+?)" + "\\t"
			+ "(.+?)" + "\\t"
			+ "(.+?)" + "\\t", Pattern.DOTALL | Pattern.MULTILINE);
	
	public static ClipBoardHelper getInstance() {
		if(_instance == null) _instance = new ClipBoardHelper();
		return _instance;
	}

	private ClipBoardHelper() {

	}

	public boolean isRelevantClip(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			if(
					(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
					|| (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
					) {
				// Only the first item is read; coerceToText also turns HTML content into text.
				pasteData = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
				matcher = pattern.matcher(pasteData);
				// lookingAt anchors at the start of the text but need not consume all of it, so
				// trailing rows do not prevent a match.
				if(matcher.lookingAt()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Unlike the clipboard overload, this one accepts only plain text, not HTML.
	 */
	public boolean isRelevantClip(ClipData clipData, Context context) {
		if(clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
			pasteData = clipData.getItemAt(0).coerceToText(context).toString();
			matcher = pattern.matcher(pasteData);
			if(matcher.lookingAt()) {
				return true;
			}
		}
		return false;
	}
	
	public Matcher getMatcher() {
		return matcher;
	}
	
	public String getPasteData() {
		return pasteData;
	}
	
	public void showDialog(final Context ctx, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNeutral) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String yesText = ctx.getResources().getString(R.string.paste_found);
		builder.setTitle(R.string.paste_found_title);
		// Needs a prior successful check; after a failed lookingAt, group throws
		// IllegalStateException.
		builder.setMessage(String.format(yesText, matcher.group(2), matcher.group(1), matcher.group(4) + " " + matcher.group(5)));
		builder.setPositiveButton(R.string.paste_yes, onClickListenerPositive);
		builder.setNegativeButton(R.string.paste_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(ctx, "Nevermind!", Toast.LENGTH_LONG).show();
			}
		});
		builder.setNeutralButton(R.string.paste_yes_comment, onClickListenerNeutral);
		builder.create().show();
	}
	
	public void clearClipboard(Context ctx) {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// An empty plain-text clip lacks the header, so later checks return false.
		clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
	}
}
