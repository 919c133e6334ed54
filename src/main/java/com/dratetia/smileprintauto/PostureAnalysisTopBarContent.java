/*
 * Builds the top-bar row actions for the posture analysis screen as a Compose content lambda that
 * takes a RowScope, a Composer and change flags. The boxed invoke unwraps the flags and hands off
 * to the int overload. While the current step is SELECT_RANGE, that overload renders filter chips,
 * one chip per extraction mode, a small row of two icon buttons around a frame count, and a
 * primary button. A context-bound icon button follows in every step. Two chip toggles flip the
 * shared showPoseOverlay and showThumbnails states directly, while the other controls hand the
 * view model to their click handlers. Every composer group must be closed in the reverse order it
 * was opened for the composition to stay consistent.
 */
package com.dratetia.smileprintauto;

import android.content.Context;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.ChipKt;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.State;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Dp;

import com.dratetia.smileprintauto.video.AnalysisStep;
import com.dratetia.smileprintauto.video.FrameExtractionMode;
import com.dratetia.smileprintauto.video.PostureAnalysisState;
import com.dratetia.smileprintauto.video.PostureAnalysisViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PostureAnalysisTopBarContent extends Lambda<Unit> implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * Captured from the enclosing screen: the chip toggles below flip the two MutableStates in
     * place, and viewModel and context are handed to click handlers built on each composition.
     */
    final State<PostureAnalysisState> state;
    final MutableState<Boolean> showPoseOverlay;
    final MutableState<Boolean> showThumbnails;
    final PostureAnalysisViewModel viewModel;
    final Context context;

    PostureAnalysisTopBarContent(State<PostureAnalysisState> state, MutableState<Boolean> showPoseOverlay,
            MutableState<Boolean> showThumbnails, PostureAnalysisViewModel viewModel, Context context) {
        // Arity 3 matches the Function3 interface: row scope, composer and change flags.
        super(3);
        this.state = state;
        this.showPoseOverlay = showPoseOverlay;
        this.showThumbnails = showThumbnails;
        this.viewModel = viewModel;
        this.context = context;
    }

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer changed) {
        // Unboxes the flags; a null Integer here would throw a NullPointerException before any
        // composition work starts.
        invoke(rowScope, composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope rowScope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C181@8082L512:PostureAnalysisActivity.kt#4wfupa");
        // When the change flags report no changed input and the composer is skipping, the whole
        // body is skipped and the previous output is kept; otherwise everything below runs.
        if ((changed & 0x51) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start and end calls run only while a composition trace is being recorded, and
            // they are paired at the bottom of this branch.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1499726000, changed, -1,
                        "com.dratetia.smileprintauto.PostureAnalysisScreen.<anonymous>.<anonymous> (PostureAnalysisActivity.kt:109)");
            }
            // This group wraps the conditional block and is closed after it in both branches, so
            // the group structure is the same whether or not the step matches.
            composer.startReplaceableGroup(1427648952);
            ComposerKt.sourceInformation(composer,
                    "113@4218L38,111@4112L330,118@4500L307,125@4866L305,134@5335L36,132@5230L328,148@6197L1256,174@7750L11,174@7706L64,171@7511L494");
            // Reading the state here ties this composition to the current step: in SELECT_RANGE
            // the chips, the small row and the primary button are shown; in any other step only
            // the trailing icon button appears.
            if (state.getValue().getCurrentStep() == AnalysisStep.SELECT_RANGE) {
                boolean poseOverlaySelected = showPoseOverlay.getValue().booleanValue();
                composer.startReplaceableGroup(1427649192);
                ComposerKt.sourceInformation(composer, "CC(remember):PostureAnalysisActivity.kt#9igjgp");
                // The toggle is built only when the remembered slot is empty and is reused on
                // later compositions. Because it reads showPoseOverlay at click time instead of
                // capturing a value, the reused instance still flips true to false and back
                // correctly.
                Object togglePoseOverlay = composer.rememberedValue();
                if (togglePoseOverlay == Composer.Companion.getEmpty()) {
                    togglePoseOverlay = (Function0<Unit>) () -> {
                        showPoseOverlay.setValue(!showPoseOverlay.getValue());
                        return Unit.INSTANCE;
                    };
                    composer.updateRememberedValue(togglePoseOverlay);
                }
                composer.endReplaceableGroup();
                // The selected flag comes from the value read just above, so after a toggle the
                // next composition redraws the chip with the new value.
                ChipKt.FilterChip(poseOverlaySelected, (Function0) togglePoseOverlay,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_3$app_debug(),
                        SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), false, null, null, null,
                        null, null, null, null, composer, 3504, 0, 4080);
                // These two chips are always unselected and use shared singleton handlers rather
                // than ones built per composition.
                ChipKt.FilterChip(false, PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$2.INSTANCE,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_4$app_debug(),
                        SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), false, null, null, null,
                        null, null, null, null, composer, 3510, 0, 4080);
                ChipKt.FilterChip(false, PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$3.INSTANCE,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_5$app_debug(),
                        SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), false, null, null, null,
                        null, null, null, null, composer, 3510, 0, 4080);
                boolean thumbnailsSelected = showThumbnails.getValue().booleanValue();
                composer.startReplaceableGroup(1427650309);
                ComposerKt.sourceInformation(composer, "CC(remember):PostureAnalysisActivity.kt#9igjgp");
                // Same remember pattern as the pose overlay toggle, in its own group so that each
                // toggle keeps its own remembered slot.
                Object toggleThumbnails = composer.rememberedValue();
                if (toggleThumbnails == Composer.Companion.getEmpty()) {
                    toggleThumbnails = (Function0<Unit>) () -> {
                        showThumbnails.setValue(!showThumbnails.getValue());
                        return Unit.INSTANCE;
                    };
                    composer.updateRememberedValue(toggleThumbnails);
                }
                composer.endReplaceableGroup();
                ChipKt.FilterChip(thumbnailsSelected, (Function0) toggleThumbnails,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_6$app_debug(),
                        SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), false, null, null, null,
                        null, null, null, null, composer, 3504, 0, 4080);
                // One chip per frame extraction mode
                composer.startReplaceableGroup(1427650656);
                ComposerKt.sourceInformation(composer, "*140@5728L381");
                // A chip is selected only when its entry equals the state's extraction mode, so at
                // most one chip is selected. Each entry's click handler is built with the view
                // model and that mode.
                for (FrameExtractionMode mode : FrameExtractionMode.getEntries()) {
                    boolean selected = state.getValue().getExtractionMode() == mode;
                    // The label lambda uses the same key on every iteration; it receives the mode,
                    // so each chip's label is built from its own entry.
                    Function2 label = ComposableLambdaKt.composableLambda(composer, -2027553858, true,
                            new PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$5$2(mode));
                    ChipKt.FilterChip(selected, new PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$5$1(viewModel, mode),
                            label, SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), false, null, null,
                            null, null, null, null, null, composer, 3456, 0, 4080);
                }
                composer.endReplaceableGroup();

                // Row with the frame step buttons and the frame count label
                Arrangement.Horizontal horizontalArrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(2));
                Alignment.Vertical verticalAlignment = Alignment.Companion.getCenterVertically();
                // Flags for the measure policy: 432 >> 3 is 54, and 54 & 0xe | 54 & 0x70 gives 6 |
                // 48 = 54.
                int rowChanged = 432;
                composer.startReplaceableGroup(693286680);
                ComposerKt.sourceInformation(composer, "CC(Row)P(2,1,3)76@3779L58,77@3842L130:Row.kt#2w3rfo");
                Modifier rowModifier = Modifier.Companion;
                MeasurePolicy measurePolicy = RowKt.rowMeasurePolicy(horizontalArrangement, verticalAlignment,
                        composer, rowChanged >> 3 & 0xe | rowChanged >> 3 & 0x70);
                // 432 << 3 is 3456 (0xD80), which has no bits in 0x70, so layoutChanged is 0 and
                // nodeChanged below becomes 0 | 6 = 6.
                int layoutChanged = rowChanged << 3 & 0x70;
                composer.startReplaceableGroup(-1323940314);
                ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)77@3132L23,79@3222L420:Layout.kt#80mrfh");
                int compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
                CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
                Function0<ComposeUiNode> factory = ComposeUiNode.Companion.getConstructor();
                Function3<SkippableUpdater<ComposeUiNode>, Composer, Integer, Unit> skippableUpdate = LayoutKt.modifierMaterializerOf(rowModifier);
                int nodeChanged = layoutChanged << 9 & 0x1c00 | 6;
                // The composer's applier must be an Applier; otherwise invalidApplier is called
                // before any node work.
                if (!(composer.getApplier() instanceof Applier)) {
                    ComposablesKt.invalidApplier();
                }
                // On the first composition a new UI node is created from the factory; on later
                // passes the existing node is reused, and its measure policy and composition
                // locals are set on it through the updater.
                composer.startReusableNode();
                if (composer.getInserting()) {
                    composer.createNode(factory);
                } else {
                    composer.useNode();
                }
                Composer updater = Updater.constructor_impl(composer);
                Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy());
                Updater.set_impl_2(updater, localMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals());
                Function2 setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
                // The composite key hash is written only when inserting or when it differs from
                // the remembered one, so an unchanged recomposition does not apply it again.
                if (updater.getInserting()
                        || !Intrinsics.areEqual(updater.rememberedValue(), Integer.valueOf(compositeKeyHash))) {
                    updater.updateRememberedValue(compositeKeyHash);
                    updater.apply(compositeKeyHash, setCompositeKeyHash);
                }
                // Modifiers are materialized for the node with flags 6 >> 3 & 0x70, which is 0.
                skippableUpdate.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)),
                        composer, nodeChanged >> 3 & 0x70);
                // Row content: two 28 dp icon buttons, each given the view model and the state,
                // with the frame count label between them.
                composer.startReplaceableGroup(2058660585);
                ComposerKt.sourceInformationMarkerStart(composer, -326682417, "C78@3887L9:Row.kt#2w3rfo");
                ComposerKt.sourceInformationMarkerStart(composer, 1819764828,
                        "C152@6413L351,160@6916L10,158@6793L254,163@7076L351:PostureAnalysisActivity.kt#4wfupa");
                IconButtonKt.IconButton(new PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$6$1(viewModel, state),
                        SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(28)), false, null, null,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_7$app_debug(), composer,
                        196656, 28);
                // The frame count is followed by F, so a count of 12 reads "12F".
                String label = state.getValue().getFrameCount() + "F";
                TextStyle labelSmall = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable)
                        .getLabelSmall();
                // The label is padded 4 dp horizontally only and uses the theme's small label
                // typography.
                TextKt.Text__4IGK_g(label,
                        PaddingKt.padding_VpY3zN4$default(Modifier.Companion, Dp.constructor_impl(4), 0.0F, 2, null),
                        0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelSmall, composer, 48,
                        0, 65532);
                IconButtonKt.IconButton(new PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$6$2(viewModel, state),
                        SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(28)), false, null, null,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_8$app_debug(), composer,
                        196656, 28);
                // These closing calls mirror the openings in reverse: the two markers, the content
                // group, the node, the layout group and finally the row group.
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerEnd(composer);
                composer.endReplaceableGroup();
                composer.endNode();
                composer.endReplaceableGroup();
                composer.endReplaceableGroup();

                // The container color is the theme's primary; the other colors keep their
                // defaults.
                ButtonColors colors = ButtonDefaults.INSTANCE.buttonColors_ro_MJ88(
                        MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getPrimary_0d7_KjU(),
                        0L, 0L, 0L, composer, ButtonDefaults.$stable << 12, 14);
                // A 32 dp high button with 12 dp horizontal and 4 dp vertical content padding; its
                // handler receives only the view model.
                ButtonKt.Button(new PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$7(viewModel),
                        SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32)), false, null, colors, null,
                        null, PaddingKt.PaddingValues_YgX7TsA(Dp.constructor_impl(12), Dp.constructor_impl(4)), null,
                        ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_9$app_debug(), composer,
                        817889328, 364);
            }
            // Closes the group opened before the step check, and runs in every step.
            composer.endReplaceableGroup();
            // This icon button sits outside the step check, so it shows in every step; its handler
            // is built with the context.
            IconButtonKt.IconButton(new PostureAnalysisActivityKt$PostureAnalysisScreen$2$2$8(context), null, false,
                    null, null, ComposableSingletons$PostureAnalysisActivityKt.INSTANCE.getLambda_10$app_debug(),
                    composer, 196608, 30);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
