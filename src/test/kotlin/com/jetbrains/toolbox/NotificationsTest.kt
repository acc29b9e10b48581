package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.background.ItemForwarder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Task progress reaches the notification sink the way the start joins it (ProgressReporter → ItemForwarder →
 * the platform's LogSink). The desktop's bus names of the Linux sink are hidden strings, so here the sink records.
 */
class NotificationsTest {
    private val p = table(ProgressReporter::class.java)

    private class RecordingSink(val seen: LinkedBlockingQueue<ProgressSnapshot>) : LogSink {
        override fun info(message: String) {}
        override fun debug(message: String) {}
        override fun onTick(ms: Long) {}
        override fun onEvent(event: ProgressSnapshot) = seen.put(event)
    }

    private fun joined(reporter: ProgressReporter) =
        LinkedBlockingQueue<ProgressSnapshot>().also { reporter.progress.subscribe(ItemForwarder(RecordingSink(it))) }

    @Test
    fun `the Windows sink hands the GUI a message of up to 255 characters whole, a longer one cut`() {
        // the sink the start makes on Windows, over the program's own channels
        val events = AppController::class.java.getDeclaredField("events").apply { isAccessible = true }.get(TestBackend.controller)
        val sink = ReporterAdapter(events as EventChannels)
        val message = table(NameSubmitter::class.java)
        fun shown(text: String) = TestBackend.event(message[1]) { it[message[0]]?.asText() == text }
        // The window shows first, as the show message has it: a hidden window keeps only the latest event of a name,
        // and the state event carries the same placeholder name as the message
        TestBackend.controller.showWindow()
        sink.info("x".repeat(255))
        assertNotNull(shown("x".repeat(255)))
        sink.debug("y".repeat(300))
        assertNotNull(shown("y".repeat(252) + table(TextTruncator::class.java, "STRINGS")[2]))
    }

    @Test
    fun `a task's progress reaches the sink at once when it starts and ends, throttled in between`() {
        val reporter = ProgressReporter(300)
        val seen = joined(reporter)
        val task = reporter.createTask("download")
        assertEquals(0L, seen.poll(1, TimeUnit.SECONDS)?.completed)
        task.setProgress(1000)
        repeat(10) { task.addProgress(50) }
        val throttled = seen.poll(1, TimeUnit.SECONDS)!!
        assertEquals(Triple("download", 500L, 1000L), Triple(throttled.title, throttled.completed, throttled.total))
        assertNull(seen.poll(500, TimeUnit.MILLISECONDS)) // the burst came as one update
        task.finish()
        assertEquals(DisplayMode.HIDDEN, seen.poll(1, TimeUnit.SECONDS)?.state)
    }

    @Test
    fun `the progress sums the shown tasks, leaving out hidden and cancelled ones`() {
        val reporter = ProgressReporter()
        val seen = joined(reporter)
        reporter.createTask("a").apply { setProgress(100); addProgress(40) }
        reporter.createTask("b").apply { setProgress(300); addProgress(60) }
        reporter.createTask("in the background", DisplayMode.HIDDEN).apply { setProgress(1000); addProgress(10) }
        reporter.createTask("cancelled").apply { setProgress(50); cancel() }
        reporter.publish(true)
        val all = generateSequence { seen.poll() }.last()
        assertEquals(DisplayMode.NORMAL, all.state)
        assertEquals(100L to 400L, all.completed to all.total)
        assertEquals("a" + p[11] + 1 + p[12], all.title)
        assertEquals("a" + p[6] + 40 + p[8] + p[2] + "b" + p[6] + 20 + p[8], all.message)
        reporter.finishTask(p[3])
        assertEquals(DisplayMode.HIDDEN, generateSequence { seen.poll(1, TimeUnit.SECONDS) }.first().state)
    }

    @Test
    fun `tasks of unknown length show as indeterminate, with the first one's title`() {
        val reporter = ProgressReporter()
        val seen = joined(reporter)
        reporter.createTask("scanning", DisplayMode.INDETERMINATE)
        reporter.createTask("scanning more", DisplayMode.INDETERMINATE)
        val shown = generateSequence { seen.poll() }.last()
        assertEquals(DisplayMode.INDETERMINATE to "scanning", shown.state to shown.title)
    }

    @Test
    fun `an exclusive action that fails leaves the task registry taking tasks again`() {
        val reporter = ProgressReporter()
        val tasks = TaskRegistry(reporter) // as the start builds it
        assertThrows<IllegalStateException> { tasks.runExclusive { error("the action failed") } }
        assertNotNull(tasks.registerDefault(reporter.createTask("after it")))
    }
}
