package src;

import org.junit.Test;

/** The game boots in MicroEmulator, loads its resources and reaches the music prompt. */
public class BootTest {
    @Test
    public void reachesMusicPrompt() throws Exception {
        Emulator emu = Emulator.boot("game.jad");
        try {
            emu.waitFor("mode", 9, 30000);
        } finally {
            emu.shutdown();
        }
    }
}
