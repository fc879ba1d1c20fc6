/*
 * Turns a raw short array from the device into a DeviceConfig: LeadConfig parses it, its lead
 * count picks the ECG type, its filtered and paced flags pick a BatteryStatus, and the low byte of
 * element 4 picks the device model.
 */
package com.monitor.ecg;

import com.dallatec.model.Leads.BatteryStatus;
import com.dallatec.model.Leads.EcgType;
import com.velraria.link.stream.LeadConfig;

public final class ConfigParser {
	/**
	 * Returns null when the lead config fails to parse or when the lead count is not 1, 3 or 8.
	 */
	private static DeviceConfig parse(short[] data) {
		EcgType ecgType = null;
		LeadConfig leadConfig;
		if(!(leadConfig = new LeadConfig()).parseConfig(data)) {
			return null;
		} else {
			switch(leadConfig.leadCount) {
				case 1:
					ecgType = EcgType.ECG_1;
					break;
				case 3:
					ecgType = EcgType.ECG_3;
					break;
				case 8:
					ecgType = EcgType.ECG_8;
					break;
				default:
			}

			BatteryStatus batteryStatus;
			// Both flags give BAT_TEMP_ACC, filtered alone gives BAT_ACC, and anything else gives
			// NO; for example filtered true and paced false gives BAT_ACC, so the built config has
			// accel but not temp.
			if(leadConfig.filtered && leadConfig.paced) {
				batteryStatus = BatteryStatus.BAT_TEMP_ACC;
			} else if(leadConfig.filtered) {
				batteryStatus = BatteryStatus.BAT_ACC;
			} else {
				batteryStatus = BatteryStatus.NO;
			}

			if(ecgType != null && batteryStatus != null) {
				DeviceCapabilities.DeviceModel model = null;
				// The cast keeps only the low byte, so a value of 0x0102 selects case 2 (USB).
				switch((byte)data[4]) {
					default:
						break;
					case 0:
						model = DeviceCapabilities.DeviceModel.A04;
						break;
					case 1:
						model = DeviceCapabilities.DeviceModel.A05;
						break;
					case 2:
						model = DeviceCapabilities.DeviceModel.USB;
				}

				DeviceConfig config;
				(config = new DeviceConfig(ecgType, leadConfig.sampleRate, leadConfig.gain, batteryStatus, leadConfig.storageMb, leadConfig.pageBytes, model)).recordCount = leadConfig.sequence;
				return config;
			} else {
				return null;
			}
		}
	}
}
