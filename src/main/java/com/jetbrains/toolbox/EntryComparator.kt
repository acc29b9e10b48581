package com.jetbrains.toolbox

/**
 * Orders AppInfo values by applying AppInfo2.buildDateComparator to their rawState fields.
 */
internal final object EntryComparator: Comparator<AppInfo> {
	override fun compare(first: AppInfo, second: AppInfo): Int {
		return AppInfo2.buildDateComparator.compare(first.rawState, second.rawState)
	}
}
