/*
 * Holds one alarm option and builds the fixed list of options, in which each option's position
 * equals its number.
 */
package com.calledor.kscpt.common;

import java.util.ArrayList;

/**
 * One choice of schedule alarm: its number (stored per schedule), its label and its time
 * offset as an SQLite datetime modifier ("" for no alarm).
 */
public class AlarmSetDTO {

	private int no;
	private String name;
	private String time;

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/** All alarm choices, indexed by their number. */
	public static ArrayList<AlarmSetDTO> getAlarmSetList() {
		String[] names = { "없음", "5분전", "15분전", "30분전" };
		// Must match names in length and order, because the loop runs over names. Example: number
		// 2 gets the label at index 2 and the modifier "-15 minute", which moves a time 15 minutes
		// earlier.
		String[] times = { "", "-5 minute", "-15 minute", "-30 minute" };
		ArrayList<AlarmSetDTO> list = new ArrayList<AlarmSetDTO>();
		for (int i = 0; i < names.length; i++) {
			AlarmSetDTO dto = new AlarmSetDTO();
			dto.setNo(i);
			dto.setName(names[i]);
			dto.setTime(times[i]);
			list.add(dto);
		}
		return list;
	}
}
