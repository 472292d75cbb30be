/*
 * Keeps one couple space's notes in three linked structures: an ordered id list, an id-to-note
 * map, and the note list handed out by getNoteModels. Notes come in through addNoteModel and the
 * order through setNoteIdSeq, after which sortNoteList rebuilds the note list in sequence order.
 * Deletions and moves act on the id sequence. The whole set round-trips through Gson with a
 * Timestamp adapter and a fixed date format.
 */
package com.meldeto.ui.activity.note;

import com.meldeto.model.ugc.NoteModel;
import com.meldeto.util.CwLog;
import com.meldeto.util.NoteUtil;
import com.meldeto.util.TimestampTypeAdapter2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NoteSet {

	private static final String logTag = NoteSet.class.getSimpleName();
	
	private final boolean isLog = true;

	/** 情侣空间的id */
	private long coupleId;

	/** 便签内容（id序列） */
	private List<Long> noteIdSeq;

	/** 便签内容（便签），所有便签 */
	private List<NoteModel> noteModelList = new LinkedList<NoteModel>();
	
	/** 存储Id到便签的映射 */
	private Map<Long,NoteModel> idToNoteMap;
	
	/**
	 * Separator between ids in the sequence string; setNoteIdSeq checks for the same character
	 * written as a literal.
	 */
	public static final String NOTE_SPLIT=":";

	public long getCoupleId() {
		return coupleId;
	}

	public List<Long> getNoteIdSeq() {
		return noteIdSeq;
	}
	
	public List<NoteModel> getNoteModels(){
		return noteModelList;
	}

	public NoteSet(){
		this.idToNoteMap = new HashMap<Long, NoteModel>();
		this.noteIdSeq = new LinkedList<Long>();
	}
	
	public NoteSet(long coupleId) {
		this.coupleId = coupleId;
		this.idToNoteMap = new HashMap<Long, NoteModel>();
		this.noteIdSeq = new LinkedList<Long>();
	}

	/**
	 * Empties only the note list; the id sequence and the map stay, so sortNoteList can refill the
	 * list from them.
	 */
	public void clear() {
		noteModelList.clear();
	}
	
	/**
	 * 添加一个便签内容
	 * */
	public void addNoteModel(NoteModel nm) {
		// A note already in the list is ignored. A note whose id is not yet in the sequence is
		// still added and only logged, so the sizes of the sequence and the map can drift apart.
		if (nm != null && !noteModelList.contains(nm)) {
			noteModelList.add(nm);
			if (!idToNoteMap.containsKey(nm.getGid())) {
				idToNoteMap.put(nm.getGid(), nm);
			}
			if (!noteIdSeq.contains(nm.getGid())) {
				CwLog.d(isLog, logTag, "addNoteModel::添加了一个不在Id序列中的便签,id=" + nm.getGid());
			}
		}

	}
	
	/**
	 * 设置便签id序列
	 * @param noteIdSeqStr 便签id序列字符串
	 * */
	public void setNoteIdSeq(String noteIdSeqStr){
		// A string without the separator, including the empty string or a lone id, is rejected and
		// the previous sequence is kept.
		if(!"".equals(noteIdSeqStr) && noteIdSeqStr.contains(":")){
			noteIdSeq = NoteUtil.parseNoteIdSeq(noteIdSeqStr);
		}else{
			CwLog.e(isLog, logTag, "setNoteIdSeq::noteIdSeqStr illegal, noteIdSeqStr=" + noteIdSeqStr);
		}
		
	}
	
	@SuppressWarnings("boxing")
	public void sortNoteList(){
		try {
		// The rebuild runs only when the sequence and the map hold the same number of ids;
		// otherwise the list is left as it was.
		if (noteIdSeq.size() == idToNoteMap.size()) {
			noteModelList.clear();
			for (Long id : noteIdSeq) {
				if (idToNoteMap.containsKey(id)) {
					NoteModel nm = idToNoteMap.get(id);
					if (nm != null) {
						noteModelList.add(nm);
					}else{
						CwLog.e(isLog, logTag, "nm is null!");
					}
				}else{
					CwLog.e(isLog, logTag, "sortNoteList::mIdToNoteMap中不包含id，而该id在mNoteIdSeq中，id="+id);
				}
			}
		}else{
			CwLog.d(isLog, logTag, "sortNoteList::两个集合的大小不一致！");
		}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 删除position位置的便签
	 * */
	public void deleteNoteModel(int position){
		try {
			// remove(int) removes by index here. Dropping the same position from the sequence and
			// its id from the map keeps both sizes equal, so the following sortNoteList rebuilds.
			long id = noteIdSeq.get(position);
			noteIdSeq.remove(position);
			idToNoteMap.remove(id);
			sortNoteList();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 改变便签位置
	 * */
	public void changeNotePosition(long noteId, int newPos){
		// Passing the long boxes it, so remove takes the element, not the index. Example: sequence
		// 5,7,9 with noteId 5 and newPos 3 becomes 7,9, then inserts at min(3,2)=2, giving 7,9,5.
		if(noteIdSeq.contains(noteId) && newPos <= noteIdSeq.size()){
			CwLog.d(isLog, logTag, "改变位置前：" + getNoteIdSeqStr());
			noteIdSeq.remove(noteId);
			noteIdSeq.add(Math.min(newPos, noteIdSeq.size()), noteId);
			CwLog.d(isLog, logTag, "改变位置后：" + getNoteIdSeqStr());
		}else{
			CwLog.e(isLog, logTag, "changeNotePosition::!mNoteIdSeq.contains(noteId),noteId="+noteId);
		}	
	}
	
	public String getNoteIdSeqStr(){
		return noteIdSeq.size() > 0 ? NoteUtil.parseNoteIdListToStr(noteIdSeq) : "";
	}
	
	/**
	 * Serializes the non-static fields, so coupleId, the sequence, the map and the note list, with
	 * Timestamps going through TimestampTypeAdapter2.
	 */
	public String toJson() {
		Gson gson = null;
		gson = new GsonBuilder()
				.registerTypeAdapter(Timestamp.class,
						new TimestampTypeAdapter2())
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		return gson.toJson(this);
	}

	/**
	 * Returns null when Gson throws. The no-argument constructor gives Gson empty collections for
	 * any field missing from the JSON.
	 */
	public static NoteSet buildFromJson(String json) {
		NoteSet m = null;
		try {
			Gson gson = null;
			gson = new GsonBuilder()
					.registerTypeAdapter(Timestamp.class,
							new TimestampTypeAdapter2())
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			m = gson.fromJson(json, NoteSet.class);
		} catch (Exception e) {
			CwLog.e(e);
		}
		return m;
	}

}
