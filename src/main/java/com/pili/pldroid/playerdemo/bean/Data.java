/*
 * Keeps the channel categories in memory and saves two user lists, shared programs and favourite
 * channels, as JSON files in app-private storage. Both saved lists load lazily on first access
 * through loadData and are rewritten whole through saveData after every change. Favourites are
 * held twice, as the channel list of one collect Program and as an id-keyed map, and addCollect
 * updates both together.
 */
package com.pili.pldroid.playerdemo.bean;

import android.content.Context;
import android.text.TextUtils;

import com.selmenia.library.toolkit.TextUtil;
import com.google.gson.reflect.TypeToken;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.iphelper.AreaInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Data implements Serializable{
	Program collectProgram;
	List<Program> netcomList,networkList,provinceList;
	/**
	 * Index of favourite channels by id, filled from the saved collect Program on its first load
	 * and kept in step by addCollect.
	 */
	private HashMap<Integer,ProgramChild> collectedIds=new HashMap<>();

	ArrayList<Program> shareList;
	private static final String NAME_SHARE="shareData";
	private static final String NAME_COLLECTS="collectsData";


	/**
	 * Loads from file on the first call and falls back to an empty list, so callers never get
	 * null.
	 */
	public ArrayList<Program> getShareList() {
		if (shareList==null){
			shareList=loadData(NAME_SHARE,new TypeToken<ArrayList<Program>>(){}.getType());
			if (shareList==null)shareList=new ArrayList<>();
		}
		return shareList;
	}

	public List<Program> getNetcomList() {
		return netcomList;
	}

	public List<Program> getProvinceList() {
		return provinceList;
	}

	public void setNetcomList(List<Program> netList) {
		this.netcomList = netList;
	}


	public Program getProvinceList(String provinceName) {
		if (!TextUtil.checkIsEmpty(provinceName)){
			if (provinceList!=null){
				for (Program p:provinceList){
					if (p.getCategoryName().equals(provinceName)){
						return p;
					}
				}
			}
		}
		return null;
	}

	public void setProvinceList(List<Program> provList) {
		this.provinceList = provList;
	}

	/**
	 * Returns null when the operator is empty, the list is unset or no substring matches; a match
	 * yields a new list, possibly empty, of programs with that parent id.
	 */
	public List<Program> getNetworkList(String operator) {
		if (!TextUtil.checkIsEmpty(operator)&&networkList!=null){
			// maps the operator name to the parent category id of its channels
			int id=0;
			if (operator.contains("电信"))id=3;
			else if (operator.contains("移动"))id=4;
			else if (operator.contains("联通"))id=5;
			else if (operator.contains("广电"))id=6;
			if (id>0){
				List<Program> list=new ArrayList<>();
				for (Program program:networkList){
					if (program.getParentId()==id){
						list.add(program);
					}
				}
				return list;
			}
		}
		return null;
	}


	public void setNetworkList(List<Program> networkList) {
		this.networkList = networkList;
	}


	/**
	 * Network entries come first, then the netcom list, which must already be set because it is
	 * added unchecked; with no area info only the netcom list is returned.
	 */
	public ArrayList<Program>getDatas(){

		ArrayList<Program> programs=new ArrayList<>();
		String operator="";
		AreaInfo areaInfo=AppContext.getAreaInfo();
		if (areaInfo!=null)operator=areaInfo.getOperator();
		List<Program> networks=getNetworkList(operator);
		if(networks!=null&&networks.size()>0)
		programs.addAll(networks);
		programs.addAll(getNetcomList());
		return programs;
	}
	public Program getShareProgram(){
		Program program=new Program();
		program.setCategoryId(-99999);
		program.setCategoryName("分享码频道");
		return program;
	}

	public void removeShare(Program program){
		getShareList().remove(program);
		saveData(getShareList(),NAME_SHARE);
	}
	/**
	 * Drops any entry with the same share code, then appends and saves, so codes A, B plus a new B
	 * give A, new B; a null argument returns null.
	 */
	public ArrayList<Program> addShare(Program p){
		if (p!=null){
			ArrayList<Program> list=getShareList();
			if (list!=null){
				for (Program np:list){
					if (np.getShareCode().equals(p.getShareCode())){
						list.remove(np);
						break;
					}
				}
			}
			list.add(p);
			saveData(list,NAME_SHARE);
			return list;
		}
		return null;
	}
	/**
	 * The first call loads the saved Program or, if none loads, creates an empty one with fixed id
	 * and name; loaded channels are indexed into collectedIds.
	 */
	public Program getCollectsProgram(){
		if (collectProgram==null){
			collectProgram=loadData(NAME_COLLECTS,Program.class);
			if (collectProgram==null){
				collectProgram=new Program();
				collectProgram.setCategoryId(-88888);
				collectProgram.setCategoryName("收藏");
			}else{
				List<ProgramChild> cps=collectProgram.getChannelsList();
				if (cps!=null){
					for (ProgramChild pc:cps){
						collectedIds.put(pc.getId(),pc);
					}
				}
			}
		}
		return collectProgram;
	}

	public HashMap<Integer, ProgramChild> getCollectedIds() {
		return collectedIds;
	}

	public void setCollectedIds(HashMap<Integer, ProgramChild> collectIds) {
		if (collectIds==null)collectIds=new HashMap<>();
		this.collectedIds = collectIds;
	}

	public void setShareList(ArrayList<Program> shareList) {
		this.shareList = shareList;
	}

	public boolean isCollected(int channelId){
		return collectedIds.containsKey(channelId);
	}

	/**
	 * Toggles favourite state and saves; returns true when added, false when removed or for a null
	 * channel.
	 */
	public boolean addCollect(ProgramChild channel){
		if (channel!=null){
			int id=channel.getId();
			if (getCollectsProgram().getChannelsList()==null)
				getCollectsProgram().setChannelsList(new ArrayList<ProgramChild>());
			boolean isOn=isCollected(id);
			if (isOn){
				// Removes the instance held in the map, which is the one stored in the list,
				// rather than the argument.
				getCollectsProgram().getChannelsList().remove(collectedIds.remove(id));
			}else{
				collectedIds.put(id,channel);
				getCollectsProgram().getChannelsList().add(channel);
			}
			saveData(collectProgram,NAME_COLLECTS);
			return !isOn;
		}
		return false;
	}

	/**
	 * Overwrites the named private file with JSON; null data or an empty name is skipped and I/O
	 * errors are only printed.
	 */
	private void saveData(Object data,String name){
		if (data==null||TextUtils.isEmpty(name))return;
		BufferedWriter writer=null;
		try{
			FileOutputStream out=AppContext.mContext.openFileOutput(name,
					Context.MODE_PRIVATE);
			writer=new BufferedWriter(new OutputStreamWriter(out));
			writer.write(AppContext.getGson().toJson(data));
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				if(writer!=null){
					writer.close();
				}
			}catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	<T> T loadData(String name,Type type){
		BufferedReader reader=null;
		// Lines are joined without separators, which JSON tolerates; on a read failure the text
		// gathered so far is parsed, and callers replace a null result with defaults.
		StringBuilder content=new StringBuilder();
		try{
			FileInputStream in=AppContext.mContext.openFileInput(name);
			reader=new BufferedReader(new InputStreamReader(in));
			String line;
			while((line=reader.readLine())!=null){
				content.append(line);
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			if(reader!=null){
				try{
					reader.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return AppContext.getGson().fromJson(content.toString(),type);
	}


}
