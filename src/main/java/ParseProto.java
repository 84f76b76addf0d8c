/*
 * Runs protoc on a .proto file to produce a binary descriptor set, reads that set back, and writes
 * a Lua module that maps message names to numbers taken from their custom options. main sets the
 * protoc executable name for the OS, then calls genProtoDesc, getExtendInfo and getMsgInfo in that
 * order. The desc file name returned by genProtoDesc is what links these calls. main discards
 * getExtendInfo's result.
 */
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.UnknownFieldSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseProto {
	/**
	 * Not final: main overwrites it before genProtoDesc builds the command, so the command uses
	 * whatever value is set at that moment.
	 */
	public static String PROTOC_DIR = "protoc.exe";
	public static final String PROTO_FILE_DIR = ".";

	/**
	 * 获取pb文件的扩展信息
	 * @param extendDescFileDir desc文件名 
	 * @return 扩展名 扩展的编号
	 * @throws Exception
	 */
	public Map<String, Integer> getExtendInfo(String extendDescFileDir) throws Exception {
		Map<String, Integer> result = new HashMap<String, Integer>();
		String path = "";
		// Off Windows, the class's resource URL has "file:" stripped, so "file:/app/classes/"
		// becomes "/app/classes/". The desc name is then appended directly to it.
		if(!System.getProperty("os.name").startsWith("Windows")){
			path = this.getClass().getResource("").toString();
			path = path.replace("file:", "");
		}
		FileInputStream in = new FileInputStream(path+extendDescFileDir);
		// The whole file is parsed as a FileDescriptorSet, which is the format that
		// --descriptor_set_out writes.
		DescriptorProtos.FileDescriptorSet fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(in);
		in.close();
		List<DescriptorProtos.FileDescriptorProto> fs = fdSet.getFileList();
		for (DescriptorProtos.FileDescriptorProto fdp : fs) {
			List<DescriptorProtos.FieldDescriptorProto> as = fdp.getExtensionList();
			for (DescriptorProtos.FieldDescriptorProto ext : as) {
				// Only each file's top-level extensions are collected. If a name repeats, the
				// later entry overwrites the earlier number.
				result.put(ext.getName(), ext.getNumber());
			}
		}
		return result;
	}
	
	/**
	 * 获取pb文件的已有的信息
	 * @param descFileDir 	desc文件名 
	 * @return 消息key 消息的value
	 * @throws Exception
	 */
	public Map<String, Object> getMsgInfo(String descFileDir) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		String path = "";
		if(!System.getProperty("os.name").startsWith("Windows")){
			path = this.getClass().getResource("").toString();
			path = path.replace("file:", "");
		}
		FileInputStream in = new FileInputStream(path+descFileDir);
		DescriptorProtos.FileDescriptorSet fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(in);
		in.close();
		List<DescriptorProtos.FileDescriptorProto> fdps = fdSet.getFileList();
		for (DescriptorProtos.FileDescriptorProto fdProto : fdps) {
			List<DescriptorProtos.DescriptorProto> dps = fdProto.getMessageTypeList();
			for (DescriptorProtos.DescriptorProto dp : dps) {
				String msgName = dp.getName();
				int value = 0;
				// A plain DescriptorProtos parse does not know custom message options, so they end
				// up as unknown fields keyed by their extension field number.
				UnknownFieldSet uf = dp.getOptions().getUnknownFields();
				for(Map.Entry<Integer, UnknownFieldSet.Field> entry : uf.asMap().entrySet()){
					UnknownFieldSet.Field val = entry.getValue();
					// Only the first varint of each option is read, and a later option overwrites
					// an earlier one; an option with no varint (a string or message) is skipped.
					if(val.getVarintList().isEmpty()) continue;
					value = val.getVarintList().get(0).intValue();
				}
				// A message with no custom options is left out. One whose options are all
				// non-varint is still put, with the value 0.
				if(!uf.asMap().isEmpty()){
					result.put(msgName, value);
				}
			}
		}
		return result;
	}
	/**
	 *  生成pb文件的desc文件
	 * @param protoName proto文件名
	 * @return desc文件名
	 * @throws Exception 
	 */
	public String genProtoDesc(String protoName) throws Exception {
		// For example, "login.proto" becomes "login.desc". replace changes every occurrence of
		// ".proto", not only the suffix.
		String descFileDir = protoName.replace(".proto", ".desc");
		
		StringBuffer cmd = new StringBuffer();
		// On Windows the command runs through "cmd /c".
		if(System.getProperty("os.name").startsWith("Windows"))
			cmd.append("cmd /c ");
		
		cmd.append(PROTOC_DIR);
		cmd.append(" -I=.").
			append(" --descriptor_set_out=" + descFileDir).append(" ").append(protoName);
		
		String execMsg = "\ufffd\ufffd\ufffd\ufffddesc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\u013c\ufffd";
		String failMsg = "\ufffd\ufffd\ufffd\ufffddesc\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\u05b4\ufffd\ufffd\u02a7\ufffd\ufffd!";
		this.execCommand(cmd.toString(), execMsg, failMsg);
		
		return descFileDir;
	}
	
	private void execCommand(String cmd, String execMsg, String failMsg) throws Exception {
		Runtime run = Runtime.getRuntime();
		Process p = run.exec(cmd);
		// A nonzero exit prints protoc's errors and throws failMsg, so no old desc file is read.
		if (p.waitFor() != 0) {
			// Only exit code 1 prints stderr. Any other nonzero code throws without printing
			// anything.
			if (p.exitValue() == 1) {
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				br.lines().forEach(System.err::println);
			}
			throw new Exception(failMsg);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if(System.getProperty("os.name").startsWith("Windows")){
			PROTOC_DIR = "protoc.exe";
		} else {
			PROTOC_DIR = "protoc";
		}
		
		// outpath is joined directly to "MsgId.lua", so it needs a trailing separator: "out/"
		// gives "out/MsgId.lua".
		String filename = args[0];
		String outpath = args[1];
		
		ParseProto parse = new ParseProto();
		String desc = parse.genProtoDesc(filename);
		parse.getExtendInfo(desc);
		Map<String, Object> msgInfo = parse.getMsgInfo(desc);
		File f = new File(outpath + "MsgId.lua");
		try {
			FileOutputStream out = new FileOutputStream(f);
			// The output is a module line followed by one "name=value" line per message, in
			// HashMap order. For example, LoginReq with option value 1001 gives "LoginReq=1001".
			String data = "module('xieyi/MsgId')\n";//改自定义路径
			for(Map.Entry<String, Object> e : msgInfo.entrySet()){
				data += e.getKey() + "=" + e.getValue() + "\n";
			}
			// getBytes encodes with the platform's default charset.
			out.write(data.getBytes());
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}	
		System.out.println("All OK!!");
	}
}
