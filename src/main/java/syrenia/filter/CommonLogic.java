package syrenia.filter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Logic shared by the filters: one background scheduler and file loading.
 */
public final class CommonLogic {

    private static final Logger logger = Logger.getLogger(CommonLogic.class);

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "syrenia-filter-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private CommonLogic() {
    }

    /**
     * Runs the task on the shared scheduler, whose thread is a daemon.
     */
    public static void scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        scheduler.scheduleWithFixedDelay(task, initialDelay, delay, unit);
    }

    /**
     * Reads a file as a set of its trimmed, non-blank lines.
     *
     * @param file the file to read
     * @param lastModified the modification time seen at the last load; updated when the file is read
     * @param base values added to the set
     * @return the lines plus base, or null if the file is missing, unreadable or unchanged since lastModified
     */
    public static Set<String> loadFileAsStringSet(File file, AtomicLong lastModified, Collection<String> base) {
        if (file == null || !file.isFile()) {
            return null;
        }
        long modified = file.lastModified();
        if (modified == lastModified.get()) {
            return null;
        }
        Set<String> set = new HashSet<String>(base);
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.length() > 0) {
                    set.add(line);
                }
            }
        } catch (IOException e) {
            logger.error("Unable to read " + file, e);
            return null;
        }
        lastModified.set(modified);
        return Collections.unmodifiableSet(set);
    }
}
