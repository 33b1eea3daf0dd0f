/*
 * Runs parsed chains through the executor against a fake runner, checking operators, pipes,
 * per-command error numbers, and aliases defined and removed within chains.
 */
package net.caldalia.bashcraft.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

import net.caldalia.bashcraft.chain.NodeParser;
import net.caldalia.bashcraft.pipe.Feedback;

class ChainExecutorTest {

    /** Records what ran; commands starting with "no" fail. */
    private static final class FakeRunner implements CommandRunner {
        final List<String> ran = new ArrayList<>();
        final List<String> echoed = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public ExecResult run(String command, RunOptions options) {
            ran.add(command);
            // A command fails only when its text starts with no, and its feedback is its own text.
            return new ExecResult(!command.startsWith("no"), 1, List.of(Feedback.plain(command)));
        }

        @Override
        public ExecResult echo(String text, RunOptions options) {
            echoed.add(text);
            return new ExecResult(true, 1, List.of(Feedback.plain(text)));
        }

        @Override
        public OptionalInt surfaceY(int x, int z, RunOptions options) {
            return OptionalInt.empty();
        }

        @Override
        public void reportError(String message) {
            errors.add(message);
        }
    }

    private final FakeRunner runner = new FakeRunner();
    private final Map<String, String> global = new HashMap<>();
    /**
     * The alias table uses one map for both sides, with the personal side off and global writes
     * allowed, and only say counts as a command, so aliases the chains define go into global.
     */
    private final ShellContext context = new ShellContext(
            new VariableTable(new HashMap<>(), new HashMap<>()),
            new AliasTable(global, global, false, true, name -> name.equals("say")), null);

    private ExecResult run(String chain) throws Exception {
        // An outermost scope, as a typed /sh has, so each run starts a fresh budget.
        try (DepthGuard.Scope scope = DepthGuard.enter(8).orElseThrow()) {
            return new ChainExecutor(runner, context, false, 100, 8)
                    .execute(NodeParser.parse(chain, NodeParser.Mode.SH, 100));
        }
    }

    @Test
    void operatorsPipesAndNumberedErrors() throws Exception {
        // no fails, so d is skipped and e runs; e succeeds, so $? expands to 0.
        run("no && d || e; echo $?");
        // echo 7 goes to the runner's echo, and say got runs with the piped 7 appended.
        run("echo 7 | say got");
        assertEquals(List.of("no", "e", "say got 7"), runner.ran);
        assertEquals(List.of("0", "7"), runner.echoed);
        // Errors carry the 1-based position of the command in the chain: kill is second and grep
        // third.
        run("a && kill x; grep y");
        assertEquals(List.of("[2] kill needs %N, e.g. kill %1", "[3] grep needs piped input"),
                runner.errors);
    }

    @Test
    void aliasesExpandInsideTheChain() throws Exception {
        run("alias hi = \"echo hello $1\"");
        // hi bob expands to echo hello bob; after unalias, the last hi reaches the runner as plain
        // text.
        run("hi bob && unalias hi && hi again");
        assertEquals(List.of("hello bob"), runner.echoed);
        assertEquals(List.of("hi again"), runner.ran);
    }
}
