/*
 * Checks that after app start under AppHarness, c_2.v().i() returns the same Application instance
 * as MainActivity's.
 */
import com.bugsee.library.c_2
import org.junit.Assert.assertSame
import org.junit.Test

class CrashReporterStartRobolectricTest : AppHarness() {
    @Test
    fun appStartLaunchesTheCrashReporter() {
        assertSame(activity.application, c_2.v().i())
    }
}
