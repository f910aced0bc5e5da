// Stand-in for Fabric Loader's ModOrigin: the paths a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public record ModOrigin(List<Path> getPaths) {
}
