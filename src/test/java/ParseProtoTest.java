/*
 * Tests ParseProto against the example msg.proto: outputs are deleted before each test, then one
 * test runs main and checks the generated Lua id file, and the other builds a descriptor and
 * checks the extensions read from it.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

// Runs in the folder that ParseProto.class.getResource("") gives (see pom.xml), with the example msg.proto.
public class ParseProtoTest {
	/**
	 * Clearing outputs first means each assertion reads files written in this run, not leftovers.
	 */
	@Before
	public void removeOutputs() throws Exception {
		Files.deleteIfExists(Paths.get("msg.desc"));
		Files.deleteIfExists(Paths.get("MsgId.lua"));
	}

	@Test
	public void mainWritesAnIdLineForEachMessageWithTheOption() throws Exception {
		ParseProto.main(new String[] {"msg.proto", "./"});
		List<String> lines = Files.readAllLines(Paths.get("MsgId.lua"));
		assertEquals("module('xieyi/MsgId')", lines.get(0));
		// Compared as sets, so id lines may appear in any order.
		assertEquals(new HashSet<>(Arrays.asList("LoginReq=1001", "LoginResp=1002")), new HashSet<>(lines.subList(1, lines.size())));
	}

	@Test
	public void getExtendInfoGivesTheExtensionWithItsNumber() throws Exception {
		// PROTOC_DIR is static, so this value stays set for later tests.
		ParseProto.PROTOC_DIR = "protoc";
		ParseProto parse = new ParseProto();
		assertEquals(Collections.singletonMap("msg_id", 50001), parse.getExtendInfo(parse.genProtoDesc("msg.proto")));
	}
}
