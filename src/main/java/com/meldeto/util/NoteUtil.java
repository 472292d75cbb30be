/*
 * Validates note models and converts lists of note ids to and from colon-terminated strings such
 * as "12:34:". checkIsNoteValid runs the four single-field checks, each returning 0 or one
 * NoteErrCode value, and adds up their results. parseNoteIdSeq and parseNoteIdListToStr are
 * inverses for positive ids, and cutNoteIdSeq trims such a string to its first entries.
 */
package com.meldeto.util;

import com.meldeto.model.ugc.NoteModel;

import java.util.ArrayList;
import java.util.List;

public class NoteUtil {
	private static final String logTag = "NoteUtil";
	private static final boolean isLog = true;
	
	/**
	 * Each code shares the 0x10000000 base and sets one distinct low bit.
	 */
	public static class NoteErrCode {
		public static int NOTE_NULL = 0x10000001;
		public static int NOTE_GID_ILLEGAL = 0x10000002;
		public static int NOTE_UID_ILLEGAL = 0x10000004;
		public static int NOTE_CONTENT_EMPTY = 0x10000008;
		public static int NOTE_PAGE_ID_EMPTY = 0x10000010;
		public static int NOTE_INSERT_DB_FAILED = 0x10000020;
	};
	
	public static int checkIsNoteValid(NoteModel nm) {
		int iret = 0;
		if (nm == null) {
			iret = NoteErrCode.NOTE_NULL;
		}
		else {
			long gid = nm.getGid();
			// Results are added, not OR-ed: gid 0 and uid 0 give 0x10000002 + 0x10000004 =
			// 0x20000006. A single failure returns its code exactly, and a valid note returns 0.
			iret += isGidLegal(gid);
			long uid = nm.getUid();
			iret += isUidLegal(uid);
			String content = nm.getContent();
			iret += isContentLegal(content);
			long pageId = nm.getPageId();
			iret += isPageIdLegal(pageId);
		}
		return iret;
	}
	
	public static int isGidLegal(long gid) {
		if (gid <= 0) {
			return NoteErrCode.NOTE_GID_ILLEGAL;
		}
		else {
			return 0;
		}
	}
	
	public static int isUidLegal(long uid) {
		if (uid <= 0) {
			return NoteErrCode.NOTE_UID_ILLEGAL;
		}
		else {
			return 0;
		}
	}
	
	public static int isPageIdLegal(long pageId) {
		if (pageId <= 0) {
			return NoteErrCode.NOTE_PAGE_ID_EMPTY;
		}
		else {
			return 0;
		}
	}
	
	public static int isContentLegal(String content) {
		if (UtilFuncs.isStrNullOrEmpty(content)) {
			return NoteErrCode.NOTE_CONTENT_EMPTY;
		}
		else {
			return 0;
		}
	}
	
	public static List<Long> parseNoteIdSeq(String noteIdSeqStr) {
		if (!"".equals(noteIdSeqStr) && noteIdSeqStr.contains(":")) {
			// String.split drops trailing empty tokens, so "12:34:" yields ["12","34"]. A lone ":"
			// yields an empty array and reaches the else branch.
			String[] noteIdStrings = noteIdSeqStr.split(":");
			if (noteIdStrings.length > 0) {
				List<Long> list = new ArrayList<Long>();
				for (int i = 0; i < noteIdStrings.length; ++i){
					String noteId = noteIdStrings[i];
					try {
						// Tokens that do not parse, such as "a", are skipped, so the list may be
						// shorter than the token count.
						long id = Long.valueOf(noteId);
						list.add(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				CwLog.d(isLog, logTag, "noteIdSeqStr=" + noteIdSeqStr);
				for (int i = 0; i < list.size(); ++i) {
					CwLog.d(isLog, logTag, list.get(i) + ":");
				}
				return list;
			} else {
				CwLog.d(isLog, logTag, "setNoteIdSeq::noteIdStrings.length=0");
			}
		}
		return null;
	}
	
	public static String parseNoteIdListToStr(List<Long> noteIdList) {
		if (noteIdList != null && noteIdList.size() > 0) {
			String str = "";
			int size = noteIdList.size();
			for (int i = 0; i < size; ++i) {
				// [12, 34] becomes "12:34:", the form parseNoteIdSeq reads back.
				str += noteIdList.get(i) + ":";
			}
			return str;
		}
		return "";
	}
	
	/**
	 * 格式：xxx：xxx：
	 * @param noteIdSeq 原来的noteIdSeq
	 * @param size 要截取的数量
	 * @param split 分割符
	 */
	public static String cutNoteIdSeq(String noteIdSeq, int size, String split) {
		if (!UtilFuncs.isStrNullOrEmpty(noteIdSeq)) {
			// split takes a regular expression, so separators like "." or "|" need escaping.
			// "1:2:3:" with size 2 becomes "1:2:", and a sequence with size or fewer entries comes
			// back unchanged.
			String[] strs = noteIdSeq.split(split);
			if (strs.length > size) {
				noteIdSeq = "";
				for (int i = 0; i < size; ++i) {
					noteIdSeq += strs[i] + split;
				}
			}
		} else {
			noteIdSeq = "";
		}
		return noteIdSeq;
	}

}
