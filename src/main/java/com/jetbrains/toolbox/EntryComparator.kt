package com.jetbrains.toolbox

internal final object EntryComparator: Comparator<AppInfo> {
	override fun compare(first: AppInfo, second: AppInfo): Int {
		return AppInfo2.comparators.getComparator().compare(first.getRawState(), second.getRawState())
	}
}
