import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven can't put an Android .aar on a classpath: this unpacks each aar's classes.jar and libs/*.jar
 * of a folder into a class folder. Args: aar folder, class folder, and optionally a folder of aars to skip.
 */
public class UnpackAars
{
	public static void main(String[] args) throws IOException
	{
		File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
		if (aars == null)
			return;
		Path out = Path.of(args[1]);
		for (File aar : aars)
		{
			if (args.length > 2 && new File(args[2], aar.getName()).exists())
				continue;
			try (ZipFile zip = new ZipFile(aar))
			{
				for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				{
					String name = entry.getName();
					if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar")))
						unpackJar(zip.getInputStream(entry), out);
				}
			}
		}
	}

	private static void unpackJar(InputStream jar, Path out) throws IOException
	{
		try (ZipInputStream in = new ZipInputStream(jar))
		{
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
			{
				if (entry.isDirectory() || !entry.getName().endsWith(".class"))
					continue;
				Path target = out.resolve(entry.getName());
				Files.createDirectories(target.getParent());
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
