/*
 * Drives a MobileBody's model pose from six frame lists. resolveAnimations fills each list from
 * World.extraList by name pattern and slot and sorts it before the base resolution runs. step does
 * nothing when the body is outside World.viewExtent around the camera. Otherwise it runs the base
 * step and picks one list by state: the jumping2 or climbing flags, frozen, vertical velocity, or
 * else the ramp list. Progress is walked (grown by the world speed each step) minus baseProgress,
 * divided by the chosen frame's duration, and segIndex selects the frame. readFrom and
 * syncTransform both leave phase and spawnMode at 3.
 */
package com.solravel.engine;

import com.solravel.engine.math.AngleUtil;

public class SequencePlayer extends MobileBody {

    //    /    Constructors     /    //
    public SequencePlayer(int id) {
        super(id);
        this.rampFrames = new SortableList();
        this.cycleFrames = new SortableList();
        this.loopFrames = new SortableList();
        this.idleFrames = new SortableList();
        this.reverseFrames = new SortableList();
        this.stopFrames = new SortableList();
    }


    //    /    Methods      /    //
    @Override
    public void readFrom(DataReader reader) {
        super.readFrom(reader);
        this.health = reader.readFloat();
        this.maxHealth = reader.readFloat();
        this.syncTransform();
    }

    /**
     * Culling is per axis on position plus the camera coordinate: with an x extent of 50, an x of
     * 30 and a camera x of -100 give 70, and the step ends before super.step, so a culled body
     * neither moves nor animates.
     */
    @Override
    public void step(World world) {
        // only objects inside the culling range around the camera are updated
        if (!(Math.abs(position.x + world.getCameraX()) > World.viewExtent.x)
                && !(Math.abs(position.y + world.getCameraY()) > World.viewExtent.y)
                && !(Math.abs(position.z + world.getCameraZ()) > World.viewExtent.z)) {
            super.step(world);
        } else {
            return;
        }

        // With jumping2 or climbing set and no vertical velocity, the cycle list loops; with
        // vertical velocity, the loop list plays its current frame once and holds it.
        if (jumping2 || climbing) {
            if (AngleUtil.isNearlyEqual(netVelocity.y, 0.0f)) {
                walked += world.getCurrentSpeed();
                float elapsed = walked - baseProgress;
                // While segIndex is -1, it stays one below frameIndexAt's result, so a result of 0
                // keeps it at -1 and the lead-in toward the first frame continues.
                if (segIndex == -1) {
                    segIndex = this.frameIndexAt(this.cycleFrames, elapsed) - 1;
                } else {
                    segIndex = this.frameIndexAt(this.cycleFrames, elapsed);
                }

                if (segIndex < this.cycleFrames.size()) {
                    ModelPart frame = null;
                    if (segIndex == -1) {
                        frame = (ModelPart) this.cycleFrames.elementAt(segIndex + 1);
                        // Progress repeats over the frame's duration: a duration of 10 with 23
                        // elapsed gives 3/10 = 0.3.
                        progress = (elapsed % frame.duration) / frame.duration;
                        model.lerpToFrame(progress, frame, this);
                    } else if (segIndex == this.cycleFrames.size() - 1) {
                        frame = (ModelPart) this.cycleFrames.elementAt(segIndex);
                        ModelPart first = (ModelPart) this.cycleFrames.elementAt(0);
                        progress = (elapsed % first.duration) / first.duration;
                        model.lerpFrames(progress, first, frame, this);
                    } else {
                        frame = (ModelPart) this.cycleFrames.elementAt(segIndex);
                        ModelPart next = (ModelPart) this.cycleFrames.elementAt(segIndex + 1);
                        progress = (elapsed % next.duration) / next.duration;
                        model.lerpFrames(progress, next, frame, this);
                    }
                } else {
                    // An index past the end of the list restarts the cycle at frame 0 on the next
                    // step.
                    segIndex = 0;
                }
            } else if (segIndex < this.loopFrames.size() && segIndex != -1) {
                ModelPart frame = (ModelPart) this.loopFrames.elementAt(segIndex);
                walked += world.getCurrentSpeed();
                // No modulo here, so progress climbs and is clamped: a duration of 20 with 30
                // elapsed gives 1.5, held at 1, and the pose stays on the frame.
                progress = (walked - baseProgress) / frame.duration;
                if (progress > 1.0F) {
                    progress = 1.0F;
                }
                model.lerpToFrame(progress, frame, this);
            }
        } else if (this.frozen) {
            if (segIndex < this.reverseFrames.size() && segIndex != -1) {
                ModelPart frame = (ModelPart) this.reverseFrames.elementAt(segIndex);
                // Same clamped, one-shot playback as the loop list, but taken from the reverse
                // list.
                walked += world.getCurrentSpeed();
                progress = (walked - baseProgress) / frame.duration;
                if (progress > 1.0F) {
                    progress = 1.0F;
                }
                model.lerpToFrame(progress, frame, this);
            }
        } else if (!AngleUtil.isNearlyEqual(netVelocity.y, 0.0f)) {
            if (segIndex < this.loopFrames.size() && segIndex != -1) {
                ModelPart frame = (ModelPart) this.loopFrames.elementAt(segIndex);
                // This branch reads walked without adding the world speed, so progress changes
                // only when walked is changed elsewhere.
                progress = (walked - baseProgress) / frame.duration;
                if (progress > 1.0F) {
                    progress = 1.0F;
                }
                model.lerpToFrame(progress, frame, this);
            }
        } else if (segIndex < this.rampFrames.size()) {
            // Ramp playback is the fallback when no flag is set and there is no vertical velocity;
            // segIndex must already index the ramp list, since only the upper bound is checked.
            ModelPart frame = (ModelPart) this.rampFrames.elementAt(segIndex);
            walked += world.getCurrentSpeed();
            progress = ((walked - baseProgress) % frame.duration) / frame.duration;
            // Ping-pong: with duration 10 and 7 elapsed, 0.7 doubles to 1.4 and folds to 0.6.
            // Progress runs 0 to 1 and back to 0 over each duration.
            progress *= 2.0F;
            if (progress > 1.0F) {
                progress = 2.0F - progress;
            }
            model.lerpToFrame(progress, frame, this);
        }
    }

    /**
     * Sorts the frames that the player's patterns name into its lists by slot, 3 to 8 in the order
     * the lists are declared, each in play order; the base then takes the tracks' slots.
     */
    @Override
    public void resolveAnimations() {
        SortableList[] lists = {rampFrames, cycleFrames, loopFrames, idleFrames, reverseFrames, stopFrames};
        // A meshType of 1 skips the matching and leaves all six lists empty. Each spec is applied
        // with String.matches as a whole-name regular expression, and a part that matches several
        // specs is added once per match.
        for (int i = 0; meshType != 1 && i < pendingSpecs.size(); i++) {
            for (int j = 0; j < World.extraList.size(); j++) {
                ModelPart part = (ModelPart) World.extraList.elementAt(j);
                if (part.name.matches((String) pendingSpecs.get(i)) && part.slot >= 3 && part.slot <= 8) {
                    lists[part.slot - 3].add(part);
                }
            }
        }
        for (SortableList list : lists) {
            // Each list is sorted into play order before the base resolution runs.
            list.quickSort(0, list.size() - 1);
        }
        super.resolveAnimations();
    }

    @Override
    public void resetPhase() {
        // Returns the phase to 3, the same value syncTransform sets.
        this.phase = 3;
    }

    //    /    Variables    /    //
    public SortableList rampFrames;
    public SortableList cycleFrames;
    public SortableList loopFrames;
    public SortableList idleFrames;
    public SortableList reverseFrames;
    public SortableList stopFrames;


    @Override
    public void syncTransform() {
        // The base sync runs first and phase and spawnMode are forced to 3 afterwards, so whatever
        // the base sets for them does not survive this call.
        super.syncTransform();
        this.phase = 3;
        this.spawnMode = 3;
    }
}
