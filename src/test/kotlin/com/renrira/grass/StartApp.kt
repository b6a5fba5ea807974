package com.renrira.grass

import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start here: MainActivity under Robolectric against the stub backend (started in
 * process), the privacy consent accepted, and what it shows drawn to target/start.png.
 * Not a test of the suite (its name matches no test pattern): run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class StartApp {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun start() {
        compose.acceptPrivacy()
        compose.waitForText("我的")
        compose.screenshot("target/start.png")
        println("MainActivity started against the stub backend at ${stub.backend.baseUrl}; screen in target/start.png")
    }
}
