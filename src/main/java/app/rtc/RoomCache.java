/*
 * Caches at most one Entry that describes a room setup, and reuses it when obtain is called again
 * with matching values. Otherwise it replaces the entry. roomId is compared with equals, while
 * canvas and hadJoin are compared by reference. markChanged flags the current entry when a
 * different non-zero handle appears. matchesChanged then tells whether the same parameters hit
 * that flagged entry. clear drops the entry, so the next obtain builds a fresh one.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

public final class RoomCache {
	public static final class Entry {
		public final int appId;
		public final String roomId;
		public final int role;
		public final Object canvas;
		public final Object hadJoin;
		public final Long handle;
		/**
		 * The only mutable field. It starts false and is set by markChanged.
		 */
		public boolean changed;

		public Entry(int appId, String roomId, int role, Object canvas, Object hadJoin, Long handle) {
			Intrinsics.checkNotNullParameter(roomId, "roomId");
			Intrinsics.checkNotNullParameter(canvas, "canvas");
			this.appId = appId;
			this.roomId = roomId;
			this.role = role;
			this.canvas = canvas;
			this.hadJoin = hadJoin;
			this.handle = handle;
		}

		public final int getAppId() {
			return appId;
		}

		public final String getRoomId() {
			return roomId;
		}

		public final int getRole() {
			return role;
		}

		public final Object getCanvas() {
			return canvas;
		}

		public final Object getHadJoin() {
			return hadJoin;
		}

		public final Long getHandle() {
			return handle;
		}

		public final boolean isChanged() {
			return changed;
		}

		public final void setChanged(boolean v) {
			changed = v;
		}

	}

	public Entry current;

	/** Returns the cached entry when it still matches, otherwise replaces it with a new one. */
	public final Entry obtain(int appId, String roomId, int role, Object canvas, Object hadJoin, Long handle) {
		Intrinsics.checkNotNullParameter(roomId, "roomId");
		Intrinsics.checkNotNullParameter(canvas, "canvas");
		Entry entry = current;
		// Handles are not compared by value. A cached null handle is not reused once a non-null
		// handle arrives. Examples: cached null with new 7 gives a fresh entry, cached 7 with new
		// null reuses it, and cached 7 with new 9 also reuses it.
		if (entry != null && entry.getAppId() == appId && Intrinsics.areEqual(entry.getRoomId(), roomId) && entry.getRole() == role && entry.getCanvas() == canvas && entry.getHadJoin() == hadJoin && (entry.getHandle() != null || handle == null)) {
			return entry;
		}
		// A replacement starts with changed false, so a flag set on the old entry is lost.
		Entry fresh = new Entry(appId, roomId, role, canvas, hadJoin, handle);
		current = fresh;
		return fresh;
	}

	public final Entry getCurrent() {
		return current;
	}

	public final boolean matchesChanged(int appId, String roomId, int role, Object canvas, Object hadJoin) {
		Entry entry = current;
		// A null hadJoin never matches, even when the cached entry also holds null.
		return entry != null && entry.isChanged() && entry.getAppId() == appId && Intrinsics.areEqual(entry.getRoomId(), roomId) && entry.getRole() == role && entry.getCanvas() == canvas && entry.getHadJoin() == hadJoin && hadJoin != null;
	}

	/** Marks the current entry as changed once a different non-zero handle shows up. */
	public final boolean markChanged(Entry target, Long activeHandle) {
		Intrinsics.checkNotNullParameter(target, "target");
		// It fires at most once per entry. Example: target handle 3 with active 3 gives false, and
		// active 0 gives false. Active 8 gives true, and a second call with 8 gives false because
		// changed is already set. A target that is no longer current is ignored.
		if (current == target && !target.isChanged() && target.getHadJoin() != null && target.getHandle() != null && activeHandle != null && activeHandle.longValue() != 0L && !Intrinsics.areEqual(activeHandle, target.getHandle())) {
			target.setChanged(true);
			return true;
		}
		return false;
	}

	public final void clear() {
		current = null;
	}
}
