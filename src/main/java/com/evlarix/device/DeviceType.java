/*
 * Lists the supported device kinds. Each one holds a scale flag, a short name that toString
 * returns for display, and a longer description.
 */
package com.evlarix.device;

public enum DeviceType {
	
	GENERIC_SCANNER(false, "Barcode Scanner","Generic Barcode Scanner"),
	GENERIC_SCALE(true,"Generic Scale",  "Generic Weighing Scale"),
	VIBRA_SCALE_MANUAL(true,"Vibra Scale (manual)", "Value is read when 'Memory' button is pressed"),
	VIBRA_SCALE_AUTO(true,"Vibra Scale (auto)", "Value is read on request")
	;
	
	public final boolean isScale;
	public final String typeName;
	public final String description;
	
	private DeviceType(boolean isScale, String typeName, String description) {
		this.isScale = isScale;
		this.typeName = typeName;
		this.description = description;
	}
	
	@Override
	public String toString() {
		return typeName;
	}
}
