/*
 * Keeps an active flag owned by the first token that touches it, and calls the changed callback
 * only when the flag really flips. Calls made with any other token are ignored until the owner
 * releases, which clears ownership and deactivates.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LatchedState {
	public final Function1<Boolean, Unit> changed;

	public Integer token;

	public boolean active;

	public LatchedState(Function1<? super Boolean, Unit> changed) {
		Intrinsics.checkNotNullParameter(changed, "changed");
		this.changed = (Function1<Boolean, Unit>) changed;
	}

	/** Binds the token if none is bound yet and reports whether it is the bound one. */
	public final boolean owns(int token) {
		if (this.token == null) {
			this.token = Integer.valueOf(token);
		}
		Integer num = this.token;
		return num != null && num.intValue() == token;
	}

	/**
	 * Claims ownership without changing active; if another token already holds it, nothing
	 * happens.
	 */
	public final void setIfAbsent(int token) {
		if (this.token == null) {
			this.token = Integer.valueOf(token);
		}
	}

	/**
	 * exceptionId 5 activates whatever eventType is; otherwise eventType 2 deactivates. For
	 * example, (owner, 2, 5) activates and (owner, 2, 0) deactivates; any other pair leaves the
	 * flag alone.
	 */
	public final void handleEvent(int token, int eventType, int exceptionId) {
		if (!owns(token)) {
			return;
		}
		if (exceptionId == 5) {
			setActive(true);
		} else if (eventType == 2) {
			setActive(false);
		}
	}

	public final void activateIfClaimed(int token, boolean interfaceState) {
		if (owns(token) && interfaceState) {
			setActive(true);
		}
	}

	public final void setActive(boolean active) {
		if (this.active == active) {
			return;
		}
		this.active = active;
		changed.invoke(Boolean.valueOf(active));
	}

	/**
	 * An unbound state or a different token makes this a no-op.
	 */
	public final void release(int token) {
		Integer num = this.token;
		if (num == null || num.intValue() != token) {
			return;
		}
		this.token = null;
		setActive(false);
	}

}
