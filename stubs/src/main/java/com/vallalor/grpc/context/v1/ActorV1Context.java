// Stand-in for ActorV1Context of the gRPC context library (com.vallalor.grpc.context.v1): runs a call
// with the acting user attached to the current io.grpc Context, which the gRPC client stand-in
// sends in the call's headers.
package com.vallalor.grpc.context.v1;

import com.google.common.base.Preconditions;

import io.grpc.Context;

import java.util.concurrent.Callable;

/**
 * The actor (site and user) on whose behalf gRPC calls are made.
 */
public final class ActorV1Context {
    private static final Context.Key<ProtobufActor> s_actorKey = Context.key("actor-v1");

    private final ProtobufActor m_actor;

    private ActorV1Context(ProtobufActor actor) {
        m_actor = Preconditions.checkNotNull(actor, "actor is null");
    }

    /** Returns a context for the given actor. */
    public static ActorV1Context with(ProtobufActor actor) {
        return new ActorV1Context(actor);
    }

    /** Returns the actor attached to the current gRPC context, or null. */
    public static ProtobufActor current() {
        return s_actorKey.get();
    }

    /** Runs the callable with this actor attached to the current gRPC context. */
    public <T> T call(Callable<T> callable) throws Exception {
        return Context.current().withValue(s_actorKey, m_actor).call(callable);
    }
}
