package eu.velvevo.commons.user;

/**
 * Les {@link IUserMgr}s qui implémentent IUsersMgrMigratable acceptent un {@link IUsersMigrator}
 * pour la migration des comptes utilisateurs.
 * 
 */
public interface IUsersMgrMigratable {

  /**
   * Configure le migrator de l'IUserMgr.
   */
  void setMigrator(IUsersMigrator pMigrator);
}
