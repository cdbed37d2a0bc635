/*
 * Tests the pack-then-explode round trip by calling AssetBuilder.main and AssetExploder.main with
 * command-line style arguments, then comparing files on disk. The helpers write sources, XML
 * manifests and hand-made bundles under a per-test temporary directory. Each pack call writes
 * x.bin, and each explode call writes into an out directory, both inside that temporary directory.
 */
package com.melvabex.gdk.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packs and explodes bundles through the two main methods, as a user runs them.
 */
public class AssetBundleTest{

	/**
	 * JUnit supplies a fresh empty directory for each test, and every helper resolves its paths
	 * against it, so tests cannot see each other's files.
	 */
	@TempDir
	File tmp;

	private File write(String path, byte[] data) throws Exception{
		File f = new File(tmp,path);
		// Nested paths such as a/img/fr/t.png need their parent directories created before
		// Files.write can open the file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(),data);
		return f;
	}

	/**
	 * Entries are wrapped in file elements without escaping, so whitespace and ${lang} reach the
	 * builder exactly as typed.
	 */
	private File manifest(String path, String... files) throws Exception{
		StringBuilder xml = new StringBuilder("<manifest>");
		for(String file:files) xml.append("<file>").append(file).append("</file>");
		return write(path,xml.append("</manifest>").toString().getBytes());
	}

	/**
	 * Writes a one-asset bundle in the documented layout.
	 */
	private File bundle(String assetName, byte[] data) throws Exception{
		File f = new File(tmp,"hand.bin");
		try(DataOutputStream dos = new DataOutputStream(new FileOutputStream(f))){
			// Layout is an asset count, then per asset the name length, data length, name bytes
			// and data bytes, with ints written big-endian by DataOutputStream.
			dos.writeInt(1);
			dos.writeInt(assetName.getBytes().length);
			dos.writeInt(data.length);
			dos.write(assetName.getBytes());
			dos.write(data);
		}
		return f;
	}

	/**
	 * Packs the manifests into x.bin and explodes it into out, which is returned.
	 */
	private File packAndExplode(String lang, File... manifests) throws Exception{
		// Two fixed slots, the language and the bundle path, come before the manifest paths.
		String[] args = new String[manifests.length + 2];
		args[0] = lang;
		args[1] = new File(tmp,"x.bin").getPath();
		for(int i=0; i < manifests.length;i++) args[i + 2] = manifests[i].getPath();
		AssetBuilder.main(args);
		File out = new File(tmp,"out");
		AssetExploder.main(new String[]{args[1],out.getPath()});
		return out;
	}

	private byte[] read(File f) throws Exception{
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void packThenExplodeGivesBackEachFile() throws Exception{
		byte[] binary = new byte[10000];
		new Random(7).nextBytes(binary);
		File image = write("a/img/fr/t.png","image".getBytes());
		File data = write("b/data.bin",binary);
		// Surrounding spaces and the newline must be dropped, because the size check counts a
		// 12-byte name.
		File first = manifest("a/m.xml","  img/${lang}/t.png\n");
		File second = manifest("b/m.xml","/data.bin");
		File out = packAndExplode("fr",first,second);

		// Count, then per asset two lengths, name and data: "img/fr/t.png" and "data.bin", the
		// leading '/' removed.
		assertEquals(4 + 8+12+5 + 8+8+10000,new File(tmp,"x.bin").length());
		assertArrayEquals(read(image),read(new File(out,"img/fr/t.png")));
		assertArrayEquals(read(data),read(new File(out,"data.bin")));
		// Two entries are expected: the img directory and data.bin.
		assertEquals(2,out.list().length);
	}

	@Test
	public void packWithTooFewArgumentsWritesNoBundle() throws Exception{
		File bin = new File(tmp,"x.bin");
		// With only the language and bundle path, and no manifest, the builder must not create the
		// bundle.
		AssetBuilder.main(new String[]{"en",bin.getPath()});
		assertFalse(bin.exists());
	}

	@Test
	public void packTakesAResolvedPathFromTheFirstManifestThatNamesIt() throws Exception{
		write("a/img/en/t.png","A".getBytes());
		write("b/img/en/t.png","B".getBytes());
		File out = packAndExplode("en",manifest("a/m.xml","img/${lang}/t.png"),manifest("b/m.xml","img/${lang}/t.png"));
		assertArrayEquals("A".getBytes(),read(new File(out,"img/en/t.png")));
	}

	@Test
	public void packResolvesALanguageHoldingADollarLiterally() throws Exception{
		// The file name holds a literal dollar sign, so ${lang} must become exactly a$1 for the
		// lookup to succeed.
		write("a$1.txt","L".getBytes());
		File out = packAndExplode("a$1",manifest("m.xml","${lang}.txt"));
		assertArrayEquals("L".getBytes(),read(new File(out,"a$1.txt")));
	}

	@Test
	public void explodeIntoExistingDirectoryWritesNothing() throws Exception{
		File bin = bundle("a.txt","A".getBytes());
		File out = new File(tmp,"out");
		out.mkdirs();
		AssetExploder.main(new String[]{bin.getPath(),out.getPath()});
		// The output directory existed before the call, so it must still be empty afterwards.
		assertEquals(0,out.list().length);
	}

	@Test
	public void explodeWritesNothingOutsideTheOutputDirectory() throws Exception{
		File bin = bundle("../x","X".getBytes());
		AssetExploder.main(new String[]{bin.getPath(),new File(tmp,"out").getPath()});
		// Following ../x from out would land at tmp/x.
		assertFalse(new File(tmp,"x").exists());
	}
}
