/*
 * Delivers room payloads through a GenerationalExecutor and guards each delivery twice. The
 * executor drops tasks posted before its last invalidate(). The task itself then re-reads the
 * current room binding and delivers only if it still names the same room and generation. current
 * is called on the executor's thread at delivery time, not when observeRoom is called.
 */
package app.im;

public final class RoomBindingDispatcher {
    public final app.im.GenerationalExecutor dispatcher;
    public final kotlin.jvm.functions.Function0<app.im.RoomBindingDispatcher.RoomBinding> current;

    /**
     * Value pair of room id and generation; equality compares both, so a new generation of the
     * same room counts as a different binding.
     */
    public static final class RoomBinding {
        public final java.lang.String roomId;
        public final long generation;

        public RoomBinding(java.lang.String roomId, long generation) {
            this.roomId = roomId;
            this.generation = generation;
        }

        public final long getGeneration() {
            return this.generation;
        }

        public final java.lang.String getRoomId() {
            return this.roomId;
        }

        @Override
        public boolean equals(java.lang.Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof app.im.RoomBindingDispatcher.RoomBinding)) {
                return false;
            }
            app.im.RoomBindingDispatcher.RoomBinding other = (app.im.RoomBindingDispatcher.RoomBinding) o;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.roomId, other.roomId)) {
                return false;
            }
            return this.generation == other.generation;
        }

        @Override
        public int hashCode() {
            java.lang.String id = this.roomId;
            // A null roomId hashes as 0, matching equals, which treats two null ids as equal.
            return (id == null ? 0 : id.hashCode()) * 31 + java.lang.Long.hashCode(this.generation);
        }

        @Override
        public java.lang.String toString() {
            return "RoomBinding(roomId=" + this.roomId + ", generation=" + this.generation + ")";
        }
    }

    public RoomBindingDispatcher(app.im.GenerationalExecutor dispatcher, kotlin.jvm.functions.Function0<app.im.RoomBindingDispatcher.RoomBinding> current) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(current, "current");
        this.dispatcher = dispatcher;
        this.current = current;
    }

    /**
     * Static accessor the local delivery class uses to reach current.
     */
    public static final kotlin.jvm.functions.Function0 getCurrent(app.im.RoomBindingDispatcher pager) {
        return pager.current;
    }

    public final void observeRoom(java.lang.String roomId, long generation, kotlin.jvm.functions.Function1<? super java.util.Map<java.lang.String, ? extends java.lang.Object>, kotlin.Unit> callback, java.util.Map<java.lang.String, ? extends java.lang.Object> payload) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(roomId, "roomId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(payload, "payload");
        // Delivers the payload only while the room binding still matches this room and generation.
        final class BoundPayloadDelivery extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            public BoundPayloadDelivery() {
                super(1);
            }

            /**
             * bound is the callback that was passed to post. It runs only when both id and
             * generation match: a task for ("r1", 1) is skipped once the binding is ("r1", 2).
             */
            public final void deliver(kotlin.jvm.functions.Function1<? super java.util.Map<java.lang.String, ? extends java.lang.Object>, kotlin.Unit> bound) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bound, "bound");
                // current must return a non-null binding, since the result is dereferenced
                // directly.
                app.im.RoomBindingDispatcher.RoomBinding binding = (app.im.RoomBindingDispatcher.RoomBinding) app.im.RoomBindingDispatcher.getCurrent(app.im.RoomBindingDispatcher.this).invoke();
                if (kotlin.jvm.internal.Intrinsics.areEqual(binding.getRoomId(), roomId) && binding.getGeneration() == generation) {
                    bound.invoke(payload);
                }
            }

            @Override
            public java.lang.Object invoke(java.lang.Object o) {
                deliver((kotlin.jvm.functions.Function1) o);
                return kotlin.Unit.INSTANCE;
            }
        }
        // callback is posted as the value, so post drops a null callback and schedules nothing.
        this.dispatcher.post(callback, new BoundPayloadDelivery());
    }
}
