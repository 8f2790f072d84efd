/*
 * Keeps a one-to-one binding between owners and canvases in two IdentityHashMaps, one per
 * direction, so keys are compared by reference, not by equals. bind moves an owner onto a canvas
 * and evicts whoever held that canvas, and the returned Claim reports both changes. A forward
 * entry counts as live only while the reverse map points back at the same owner; getCanvas and
 * unbind check this before trusting or clearing it.
 */
package app.rtc;

import java.util.IdentityHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class OwnerCanvasMap<Owner, Canvas> {
    public final IdentityHashMap<Canvas, Owner> ownerByCanvas = new IdentityHashMap<>();
    public final IdentityHashMap<Owner, Canvas> canvasByOwner = new IdentityHashMap<>();

    public final Claim<Owner, Canvas> bind(Owner owner, Canvas canvas) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Canvas previousCanvas = this.canvasByOwner.get(owner);
        // Binding the same pair again changes nothing; the Claim reports the current canvas as
        // previous and no displaced owner.
        if (previousCanvas == canvas && this.ownerByCanvas.get(canvas) == owner) {
            return new Claim<>(previousCanvas, null);
        }
        // The old canvas is freed only if this owner still holds it, so a canvas since taken by
        // another owner is left alone.
        if (previousCanvas != null && this.ownerByCanvas.get(previousCanvas) == owner) {
            this.ownerByCanvas.remove(previousCanvas);
        }
        // put returns the former holder of this canvas, and that holder loses its forward entry.
        // Example: with A bound to c1, bind(B, c1) returns Claim(null, A) and leaves A with no
        // canvas.
        Owner displacedOwner = this.ownerByCanvas.put(canvas, owner);
        if (displacedOwner != null && displacedOwner != owner) {
            this.canvasByOwner.remove(displacedOwner);
        }
        this.canvasByOwner.put(owner, canvas);
        return new Claim<>(previousCanvas, displacedOwner);
    }

    public final Canvas getCanvas(Owner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Canvas canvas = this.canvasByOwner.get(owner);
        if (canvas == null || this.ownerByCanvas.get(canvas) != owner) {
            return null;
        }
        return canvas;
    }

    public final Canvas unbind(Owner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // The forward entry is always removed and returned, even when the reverse entry already
        // belongs to another owner.
        Canvas canvas = this.canvasByOwner.remove(owner);
        if (canvas == null) {
            return null;
        }
        if (this.ownerByCanvas.get(canvas) == owner) {
            this.ownerByCanvas.remove(canvas);
        }
        return canvas;
    }

    /**
     * Result of bind: previousCanvas is the owner's canvas before the call, and displacedOwner is
     * the former holder of the target canvas, or null.
     */
    public static final class Claim<Owner, Canvas> {
        public final Owner displacedOwner;
        public final Canvas previousCanvas;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Claim)) {
                return false;
            }
            Claim claim = (Claim) obj;
            if (!Intrinsics.areEqual(this.previousCanvas, claim.previousCanvas)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.displacedOwner, claim.displacedOwner)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            Canvas canvas = this.previousCanvas;
            int result = (canvas == null ? 0 : canvas.hashCode()) * 31;
            Owner owner = this.displacedOwner;
            return result + (owner != null ? owner.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Claim(previousCanvas=" + this.previousCanvas + ", displacedOwner=" + this.displacedOwner + ")";
        }

        public Claim(Canvas canvas, Owner owner) {
            this.previousCanvas = canvas;
            this.displacedOwner = owner;
        }

        public final Canvas getPreviousCanvas() {
            return this.previousCanvas;
        }

        public final Owner getDisplacedOwner() {
            return this.displacedOwner;
        }
    }
}
