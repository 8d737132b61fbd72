/*
 * Describes one weekly schedule: a profile name, a set of weekdays and a time of day, plus a
 * random ID and the instant of the last run. getNextExecution turns the days and time into the
 * next date and time strictly after a given moment. markExecuted and wasRecentlyExecuted together
 * form a two-minute guard against running the same schedule twice. The days are copied at
 * construction, and lastExecution is volatile so that a write on one thread is seen by reads on
 * another.
 */
package de.valsalio.ggBackup.scheduler;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a backup schedule entry.
 * Stores the timestamp of the last run, recorded via markExecuted().
 */
public class ScheduleEntry {

    private final String id;
    private final String profileName;
    private final Set<DayOfWeek> days;
    private final LocalTime time;

    private volatile Instant lastExecution;

    public ScheduleEntry(String profileName, Set<DayOfWeek> days, LocalTime time) {
        // A new random ID for every instance, so two entries with identical settings stay separate
        // keys in the scheduler's map.
        this.id = UUID.randomUUID().toString();
        this.profileName = profileName;
        // Set.copyOf throws NullPointerException for a null set or null element and detaches the
        // entry from the caller's set.
        this.days = Collections.unmodifiableSet(Set.copyOf(days));
        this.time = time;
        this.lastExecution = null;
    }

    public String getId() {
        return id;
    }

    public String getProfileName() {
        return profileName;
    }

    public Set<DayOfWeek> getDays() {
        return days;
    }

    public LocalTime getTime() {
        return time;
    }

    public Instant getLastExecution() {
        return lastExecution;
    }

    /**
     * Mark this schedule as executed (updates lastExecution timestamp).
     */
    public void markExecuted() {
        this.lastExecution = Instant.now();
    }

    /**
     * Whether this schedule was executed recently (within last 2 minutes)
     */
    public boolean wasRecentlyExecuted() {
        if (lastExecution == null) return false;
        // True only while less than two minutes have passed: a run marked at 03:00:00 blocks until
        // just before 03:02:00 and no longer at exactly 03:02:00.
        return Duration.between(lastExecution, Instant.now()).compareTo(Duration.ofMinutes(2)) < 0;
    }

    /**
     * Get next execution time
     */
    public LocalDateTime getNextExecution(LocalDateTime from) {
        // With no days the search loop below could never end, so this fails first.
        if (days.isEmpty()) {
            throw new IllegalStateException("No scheduled days defined");
        }

        // Start from the next time occurrence
        LocalDateTime candidate = LocalDateTime.of(from.toLocalDate(), time);

        // A candidate equal to from counts as already passed: from exactly 03:00 with a 03:00 time
        // moves to the next day, which keeps the result strictly after from.
        if (candidate.isBefore(from) || candidate.equals(from)) {
            candidate = candidate.plusDays(1);
        }

        // Needs at most six more steps, since at least one weekday is in the set: from a Friday
        // with only MONDAY, it advances to Saturday, Sunday, then Monday.
        while (!days.contains(candidate.getDayOfWeek())) {
            candidate = candidate.plusDays(1);
        }

        return candidate;
    }

    @Override
    public String toString() {
        return "ScheduleEntry{" +
                "id='" + id + '\'' +
                ", profile='" + profileName + '\'' +
                ", days=" + days +
                ", time=" + time +
                '}';
    }

    /**
     * Builder for ScheduleEntry
     */
    public static class Builder {
        private String profileName;
        private Set<DayOfWeek> days;
        private LocalTime time;

        public Builder profileName(String profileName) {
            this.profileName = profileName;
            return this;
        }

        public Builder days(Set<DayOfWeek> days) {
            this.days = days;
            return this;
        }

        public Builder time(LocalTime time) {
            this.time = time;
            return this;
        }

        public Builder time(int hour, int minute) {
            this.time = LocalTime.of(hour, minute);
            return this;
        }

        public ScheduleEntry build() {
            // Catches null days with IllegalStateException before the constructor's Set.copyOf
            // would throw NullPointerException, and also rejects an empty set that would make
            // getNextExecution fail later.
            if (profileName == null || days == null || days.isEmpty() || time == null) {
                throw new IllegalStateException("Profile name, days, and time must be set");
            }
            return new ScheduleEntry(profileName, days, time);
        }
    }
}
