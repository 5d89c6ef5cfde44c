package eu.velvevo.commons.util.path;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedFs implements Closeable {

  public static final TracePoint sTrace = TraceMgr.register(SharedFs.class.getName());

  /**
   * Ouvre (ou retourne le uses) du FileSystem situé à cette adresse en mode JAR.<br/>
   * Voir {@link #toJarUri(URI)}.
   *
   * @return Le FileSystem partagé
   */
  public static SharedFs getFs(URI pJarUri) {
    return getFs(pJarUri, null);
  }

  /**
   * Ouvre (ou retourne le uses) du FileSystem situé à cette adresse en mode JAR.<br/>
   * Voir {@link #toJarUri(URI)}.
   *
   * @return Le FileSystem partagé
   */
  public static SharedFs getFs(URI pJarUri, Map<String, ?> pEnv) {
    // compute runs atomically per URI, so two callers never open the same archive twice; an entry
    // whose count already fell to zero or whose FileSystem is closed is replaced by a fresh one.
    // On IOException the mapping is left unchanged.
    return sSharedFileSystems.compute(pJarUri, (pU, pOld) -> {
      try {
        // ouverture //
        if (pOld != null && pOld.incrementUse()) {
          return pOld;
        } else {
          return new SharedFs(pJarUri, pEnv);
        }
      } catch (IOException e) {
        throw LogMgr.wrapMessage(e, "Fail to get FS : " + pJarUri);
      }
    });
  }

  public static void forceCloseFs(URI pJarUri) {
    sSharedFileSystems.computeIfPresent(pJarUri, (pU, pFs) -> {
      // Closes whatever the use count is, and returning null drops the entry from the map.
      pFs.forceClose();
      return null;
    });
  }

  /** Convertit l'uri d'un fichier zip en un JAR uri. Ex: file:///f.zip=> jar:file:///f.zip */
  public static URI toJarUri(URI pFileUri) {
    return URI.create("jar:" + pFileUri.toString());
  }

  protected static ConcurrentHashMap<URI, SharedFs> sSharedFileSystems = new ConcurrentHashMap<>();

  protected FileSystem fFs;
  protected Map<String, ?> fEnv;
  protected URI fUri;
  protected int fUses;

  protected SharedFs(URI pUri, Map<String, ?> pEnv) throws IOException {
    fEnv = pEnv == null ? Collections.emptyMap() : pEnv;
    fUri = pUri;
    try {
      fFs = FileSystems.newFileSystem(pUri, fEnv);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Get shared FileSystem failed for: " + pUri);
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("sharedFileSystems opened: " + fUri + "  - total: " + sSharedFileSystems.size());
    }
    // The count starts at 1 only once the FileSystem opened, so a failed open never registers a
    // user.
    fUses = 1;
  }

  /**
   * Returns false once the count reached zero or the FileSystem was closed, for example by
   * forceClose, which leaves fUses untouched; getFs then opens a new instance.
   */
  protected synchronized boolean incrementUse() {
    if (fUses == 0 || !fFs.isOpen()) {
      return false;
    }
    ++fUses;
    return true;
  }

  public FileSystem getFs() {
    return fFs;
  }

  public Map<String, ?> getEnv() {
    return fEnv;
  }

  @Override
  public void close() throws IOException {
    // Each successful getFs must be matched by exactly one close; the FileSystem is closed and
    // unmapped only when the count reaches 0. The count changes under the map entry's lock, as in
    // getFs, so a getFs for this URI waits until the FileSystem is closed and unmapped.
    sSharedFileSystems.compute(fUri, (pU, pCurrent) -> {
      --fUses;
      if (fUses == 0) {
        try {
          internalClose();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("sharedFileSystems closed: " + fUri + "  - total: " + sSharedFileSystems.size());
        }
        // Ne fermer que s'il ne reste plus de référence ; une entrée ouverte depuis un forceCloseFs reste
        if (pCurrent == this) return null;
      }
      return pCurrent;
    });
  }

  protected synchronized void forceClose() {
    internalClose();
  }

  // ATTENTION Si le fichier zip / dossier n'existe pas, on le cree avant la fermeture puis on le detruit
  protected void internalClose() {
    try {
      Path vFsPath = Paths.get(new URI(fUri.getRawSchemeSpecificPart()));
      if (Files.exists(vFsPath)) {
        fFs.close();
        // Le dossier ou fichier zip n'existe pas
      } else {
        Path vParent = vFsPath.getParent();
        ArrayList<Path> vStack = new ArrayList<>();
        // On parcourt remonte l'arborescence jusqu'au premier dossier parent existant
        while (Files.notExists(vParent)) {
          vStack.add(vParent);
          vParent = vParent.getParent();
        }
        // On le recree en descendant (on effacera apres en montant)
        for (int i = vStack.size() - 1; i >= 0; i--) {
          Files.createDirectory(vStack.get(i));
        }
        // L'objectif principal : creer le dossier ou fichier de fFs.fUri
        Files.createFile(vFsPath);
        // On peut enfin fermer le FileSystem
        fFs.close();
        // On peut donc effacer le dossier ou zip
        Files.delete(vFsPath);
        // Et on remonte le chemin pour effaces les dossiers vides du chemin vParent
        for (Path vP : vStack) {
          Files.delete(vP);
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Close SharedFs failed", ILogMsg.LogType.Warning);
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("sharedFileSystems force closed: " + fUri + "  - total: " + sSharedFileSystems.size());
    }
  }
}
