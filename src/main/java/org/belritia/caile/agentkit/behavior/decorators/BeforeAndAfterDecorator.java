package org.belritia.caile.agentkit.behavior.decorators;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.agentkit.behavior.conditions.Always;

/**
 * A decorator that runs one behavior before, and one behavior after, the decorated behavior. The decorator
 * succeeds iff all sub-behaviors executed succeed.
 *
 * It is recommended that users choose to use the provided static methods rather than directly using this decorator.
 */
public class BeforeAndAfterDecorator extends Decorator {

    /**
     * ALWAYS runs after even when before fails, and treats the target as failed. Any other policy
     * ends with FAILURE as soon as before fails.
     */
    public enum AfterPolicy {
        ALWAYS,
        IF_BEFORE_SUCCEEDS
    }

    private final Behavior before;
    private final Behavior after;
    private final AfterPolicy afterPolicy;

    /**
     * Statuses of the three phases, where INVALID means not yet ticked in this run. onInitialize
     * puts them back to INVALID so each run starts again from before.
     */
    private Status targetsLastStatus;
    private Status beforesLastStatus;
    private Status aftersLastStatus;

    public BeforeAndAfterDecorator(Behavior before,
                                   Behavior target,
                                   Behavior after,
                                   AfterPolicy afterPolicy) {
        super(target);
        this.before = before;
        this.after = after;
        this.afterPolicy = afterPolicy;
    }

    /**
     * @return a behavior that runs the before behavior and then the target behavior
     */
    public static Behavior before(final Behavior before, final Behavior target) {
        return new BeforeAndAfterDecorator(before, target, new Always(false), AfterPolicy.IF_BEFORE_SUCCEEDS);
    }

    /**
     * @return a behavior that runs the target behavior and then the after behavior
     */
    public static Behavior after(final Behavior target, final Behavior after) {
        return new BeforeAndAfterDecorator(new Always(false), target, after, AfterPolicy.IF_BEFORE_SUCCEEDS);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        targetsLastStatus = Status.INVALID;

        beforesLastStatus = Status.INVALID;
        before.reset();
        before.setContext(context);

        aftersLastStatus = Status.INVALID;
        after.reset();
        after.setContext(context);
    }

    /**
     * Each call ticks at most one sub-behavior and then returns RUNNING. A run therefore takes at
     * least four updates: before, target, after, then one more to report the result.
     */
    @Override
    public Status update() {
        if (beforesLastStatus == Status.INVALID || beforesLastStatus == Status.RUNNING) {
            beforesLastStatus = before.tick();
            return Status.RUNNING;
        }

        if (beforesLastStatus == Status.FAILURE) {
            if (afterPolicy != AfterPolicy.ALWAYS) {
                return Status.FAILURE;
            }
            // mark the target as failed; we can immediately move on to running the after behavior
            targetsLastStatus = Status.FAILURE;
        }


        if (targetsLastStatus == Status.INVALID || targetsLastStatus == Status.RUNNING) {
            targetsLastStatus = target.tick();
            return Status.RUNNING;
        }

        if (aftersLastStatus == Status.INVALID || aftersLastStatus == Status.RUNNING) {
            aftersLastStatus = after.tick();
            return Status.RUNNING;
        }

        if (aftersLastStatus == Status.FAILURE) {
            return Status.FAILURE;
        }

        // Reached only after the after phase succeeded, so the result is the target's final
        // status.
        return targetsLastStatus;
    }

    @Override
    public void onTerminate(Status status) {

    }
}
