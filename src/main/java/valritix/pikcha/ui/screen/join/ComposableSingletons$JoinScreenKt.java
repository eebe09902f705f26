package valritix.pikcha.ui.screen.join;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Shared composable lambdas for the join screen previews.
 */
public final class ComposableSingletons$JoinScreenKt {
    public static final ComposableSingletons$JoinScreenKt INSTANCE = new ComposableSingletons$JoinScreenKt();
    /**
     * Each preview body is wrapped once and reused. The integer key given here is the same one
     * passed to traceEventStart inside the body, so change them together.
     */
    private static Function2<Composer, Integer, Unit> _lambda$_25217160 = (Function2) ComposableLambdaKt.composableLambdaInstance(-25217160,
            false, (Function2<Composer, Integer, Unit>) ComposableSingletons$JoinScreenKt::lambda__25217160$lambda$0);
    private static Function2<Composer, Integer, Unit> lambda$1614438302 = (Function2) ComposableLambdaKt.composableLambdaInstance(1614438302,
            false, (Function2<Composer, Integer, Unit>) ComposableSingletons$JoinScreenKt::lambda_1614438302$lambda$0);
    private static Function2<Composer, Integer, Unit> _lambda$_1746997642 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1746997642,
            false, (Function2<Composer, Integer, Unit>) ComposableSingletons$JoinScreenKt::lambda__1746997642$lambda$0);

    // Preview with only the inviter name set.
    static final Unit lambda__25217160$lambda$0(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C195@8304L2,195@8221L86:JoinScreen.kt#snjfwf");
        // The body runs only when the composer asks for it. Otherwise skipToGroupEnd moves past
        // this group so the composer's position stays consistent.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                // The trace start and traceEventEnd are both guarded by isTraceInProgress, so they
                // always come in pairs.
                ComposerKt.traceEventStart(-25217160, $changed, -1,
                        "valritix.pikcha.ui.screen.join.ComposableSingletons$JoinScreenKt.lambda$-25217160.<anonymous> (JoinScreen.kt:195)");
            }
            JoinState state = new JoinState(false, false, false, "\u0410\u043d\u044f", null, 22, null);
            // These start and end markers must stay paired around the remember block.
            ComposerKt.sourceInformationMarkerStart($composer, 1536115738, "CC(remember):JoinScreen.kt#9igjgp");
            Composer composer = $composer;
            Object remembered = composer.rememberedValue();
            // A no-op handler is stored on the first composition and read back on recompositions.
            // JoinScreen then gets the same callback instance each time.
            if (remembered == Composer.Companion.getEmpty()) {
                Object onEvent = (Function1<JoinEvent, Unit>) it -> Unit.INSTANCE;
                composer.updateRememberedValue(onEvent);
                remembered = onEvent;
            }
            Function1 function = (Function1) remembered;
            ComposerKt.sourceInformationMarkerEnd($composer);
            JoinScreenKt.JoinScreen(null, state, function, $composer, JoinState.$stable << 3 | 0x180, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Preview with the third flag set.
    static final Unit lambda_1614438302$lambda$0(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C201@8536L2,201@8438L101:JoinScreen.kt#snjfwf");
        // Same skip rule as the first preview. Only the state literal and the keys differ.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1614438302, $changed, -1,
                        "valritix.pikcha.ui.screen.join.ComposableSingletons$JoinScreenKt.lambda$1614438302.<anonymous> (JoinScreen.kt:201)");
            }
            JoinState state = new JoinState(false, false, true, "\u0410\u043d\u044f", null, 18, null);
            ComposerKt.sourceInformationMarkerStart($composer, 992017568, "CC(remember):JoinScreen.kt#9igjgp");
            Composer composer = $composer;
            Object remembered = composer.rememberedValue();
            if (remembered == Composer.Companion.getEmpty()) {
                Object onEvent = (Function1<JoinEvent, Unit>) it -> Unit.INSTANCE;
                composer.updateRememberedValue(onEvent);
                remembered = onEvent;
            }
            Function1 function = (Function1) remembered;
            ComposerKt.sourceInformationMarkerEnd($composer);
            JoinScreenKt.JoinScreen(null, state, function, $composer, JoinState.$stable << 3 | 0x180, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Preview with both names set.
    static final Unit lambda__1746997642$lambda$0(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C208@8796L2,208@8698L101:JoinScreen.kt#snjfwf");
        // Same skip rule as the first preview. Only the state literal and the keys differ.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1746997642, $changed, -1,
                        "valritix.pikcha.ui.screen.join.ComposableSingletons$JoinScreenKt.lambda$-1746997642.<anonymous> (JoinScreen.kt:208)");
            }
            JoinState state = new JoinState(false, false, false, "\u0410\u043d\u044f", "\u041c\u0438\u0448\u0430", 6,
                    null);
            ComposerKt.sourceInformationMarkerStart($composer, 467482232, "CC(remember):JoinScreen.kt#9igjgp");
            Composer composer = $composer;
            Object remembered = composer.rememberedValue();
            if (remembered == Composer.Companion.getEmpty()) {
                Object onEvent = (Function1<JoinEvent, Unit>) it -> Unit.INSTANCE;
                composer.updateRememberedValue(onEvent);
                remembered = onEvent;
            }
            Function1 function = (Function1) remembered;
            ComposerKt.sourceInformationMarkerEnd($composer);
            JoinScreenKt.JoinScreen(null, state, function, $composer, JoinState.$stable << 3 | 0x180, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Each getter returns the same shared instance on every call.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_1746997642$app() {
        return _lambda$_1746997642;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_25217160$app() {
        return _lambda$_25217160;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1614438302$app() {
        return lambda$1614438302;
    }
}
