/*
 * Holds display and lookup data for one application package: a name, class name, app reference,
 * package name, install state and icon, with plain getters and setters. Equality and hash code
 * depend only on appRef. Two instances with the same appRef therefore count as one in sets and
 * maps, even if their other fields differ.
 */
package ch.soltelin.sense.android.core.service;

import android.graphics.drawable.Drawable;

/**
 * This class is a data object describing an application package.
 *
 */
public class SensePackageInfo  {
		
	private String name         = null;
	private String className    = null;
	private String appRef       = null; 
	private String packageName  = null;
	private boolean installed   = false;
	private Drawable icon       = null;
	

	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAppRef() {
		return appRef;
	}
	public void setAppRef(String appRef) {
		this.appRef = appRef;
	}

	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public boolean isInstalled() {
		return installed;
	}
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof SensePackageInfo) {
			return ((SensePackageInfo)obj).getAppRef().equals(this.appRef);
		} else {
			return false;
		}
	}
	@Override
	public int hashCode() {
		// A null appRef hashes to 0.
		return appRef == null ? 0 : appRef.hashCode();
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
}
