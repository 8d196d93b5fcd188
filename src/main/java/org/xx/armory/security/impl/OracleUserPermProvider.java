/*
 * Stores users, roles, user properties and role permissions in Oracle tables, and answers the
 * security queries and updates of its base class. Most public methods open their own Session from
 * the session factory, bind named values to #name# slots in the SQL, run the statement and close
 * the session through try-with-resources. Exceptions thrown inside that block are rethrown as
 * ServiceException. Every write commits explicitly before the session closes. Writes with several
 * statements (addUser, updateUser, assignRoles, assignPerms) run them all on one session and
 * commit once, so they commit together. Users are read back by two mappers: one reads only the
 * name and enabled flag, and the other folds joined MY_USER_PROP rows into each User's property
 * map.
 */
package org.xx.armory.security.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.bindings.Param;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.ManyToOneMapper;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.services.ServiceException;

/**
 * UserPermProvider implementation on an Oracle database.
 */
public final class OracleUserPermProvider extends BasicUserPermProvider implements DbContext {

   /**
    * Logger for the class; only insertUserProps uses it, to warn about skipped property keys.
    */
   private Log log = LogFactory.getLog(this.getClass());

   /**
    * Builds a Role from a row whose columns are, in order, R_NAME, R_TITLE, R_DESCRIPTION and
    * R_ENABLED. Both loadRoleByName and findRoles select in that order, so any change to either
    * SELECT list must keep it.
    */
   private static Role toRole(DbRow row) {

      Validators.notNull(row, "row");

      return new Role(row.getString(0), row.getString(1), row.getString(2), row.getBoolean(3));
   }

   /**
    * Hashes the given password with hashString and tests whether an enabled MY_USER row has that
    * name and that hash. The EXISTS wrapped in CASE over DUAL yields one row holding 1 or 0, and
    * orElse(0) turns a missing row into false.
    */
   @Override
   public final boolean validateUser(@Param("userName") String userName, @Param("password") String password) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .addParameter(getSessionFactory().newParameter("upwd").setSize(100).setValue(hashString(password)).build())
               .addParameter(getSessionFactory().newParameter("uenabled").setValue(true).build())
               .querySingle("SELECT CASE WHEN EXISTS(SELECT * FROM MY_USER WHERE U_NAME = #uname# AND U_PWD = #upwd# " +
                     "AND U_ENABLED = #uenabled#) THEN 1 ELSE 0 END FROM DUAL", Mapper::toInt).orElse(0) != 0;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Loads one user and its properties through a LEFT JOIN, so a user with no properties still
    * produces one row. For that row NVL gives P_TYPE 0, which the mapper reads through the text
    * branch. Every row carries the requested name, so the mapper folds them into one User, and
    * findFirst returns it, or empty when no MY_USER row matches.
    */
   @Override
   public final Optional<User> loadUserByName(@Param("userName") String userName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .query("SELECT U.U_NAME, U.U_ENABLED,\n"
                     + "NVL(P_KEY, ''), NVL(P_VALUE, ''), NVL(P_TYPE, 0) FROM MY_USER U \n"
                     + "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n"
                     + "WHERE U.U_NAME = #uname#\n"
                     + "ORDER BY U.U_NAME, UP.P_KEY", new UserWithPropsMapper()).stream().findFirst();
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Returns the role whose R_NAME equals roleName exactly, or empty when none matches; toRole
    * converts the row.
    */
   @Override
   public Optional<Role> loadRoleByName(@Param("roleName") String roleName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
               .querySingle("SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE " +
                     "WHERE R_NAME = #rname#", OracleUserPermProvider::toRole);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Returns one page of users that match the optional filters, each with its full property map. A
    * null or empty keyword and a null enabled flag each drop their condition, and with both absent
    * no WHERE is written. Example: keyword "ab" with enabled true gives "... WHERE (U.U_NAME LIKE
    * #keyword# OR UP.P_VALUE LIKE #keyword#) AND U.U_ENABLED = #uenabled# GROUP BY U.U_NAME,
    * U.U_ENABLED ORDER BY U.U_NAME".
    */
   @Override
   public List<User> findUsers(@Param("keyword") String keyword, @Param("enabled") Boolean enabled,
                               @Param("startRowIndex") int startRowIndex,
                               @Param("maximumRows") int maximumRows) {
      List<User> ret = new ArrayList<>();

      try(Session session = getSessionFactory().newSession()) {

         // The join to MY_USER_PROP lets the keyword match a property value. It yields one row per
         // property, and the GROUP BY below collapses these back to one row per user, so paging
         // counts users, not properties.
         StringBuilder sql = new StringBuilder("SELECT U.U_NAME, U.U_ENABLED FROM MY_USER U\n"
               + "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n");
         // Create sql criteria
         StringBuilder sqlCrit = new StringBuilder();
         if(keyword != null && keyword.length() != 0) {
            sqlCrit.append("(U.U_NAME LIKE #keyword# OR UP.P_VALUE LIKE #keyword#)\n");
         }
         if(enabled != null) {
            // AND is written only when the keyword condition is already present, so a lone enabled
            // filter starts the clause directly.
            if(sqlCrit.length() != 0) {
               sqlCrit.append(" AND ");
            }
            sqlCrit.append("U.U_ENABLED = #uenabled#\n");
         }
         if(sqlCrit.length() != 0) {
            sql.append(" WHERE ");
         }
         sql.append(sqlCrit.toString());
         // End of sql criteria
         sql.append("  GROUP BY U.U_NAME, U.U_ENABLED ORDER BY U.U_NAME");

         // Both parameters are bound even when their conditions were left out of the SQL;
         // MatchType.CONTAINS is set on the keyword for the LIKE tests. Paging applies to this
         // first query only, which reads users without properties through UserMapper.
         ret.addAll(
               session.addParameter(getSessionFactory().newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).build())
                     .addParameter(getSessionFactory().newParameter("uenabled").setValue(enabled).build())
                     .setStartRowIndex(startRowIndex).setMaximumRows(maximumRows)
                     .query(sql.toString(), new UserMapper()));
         // Properties are loaded afterwards with one extra query per user on the same session, so
         // a page of n users costs n + 1 queries. The row callback fills the User as a side effect
         // and returns null, and the list the query returns is discarded.
         for(User user : ret) {
            session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(user.getName()).build())
                  .query("SELECT P_KEY, P_VALUE, P_TYPE FROM MY_USER_PROP WHERE U_NAME = #uname#", row -> {
                     String key = row.getString(0);
                     String value = row.getString(1);
                     // A value whose type is not text and that does not parse as a number makes
                     // new BigDecimal throw NumberFormatException, which the outer catch rethrows
                     // as ServiceException.
                     int type = row.getInteger(2);
                     // Same decoding as in UserWithPropsMapper: type 0 is text, anything else is parsed as
                     // BigDecimal.
                     user.put(key, type == PROP_STRING_TYPE? value: new BigDecimal(value));
                     return null;
                  });
         }
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }

      return ret;
   }

   /**
    * Counts the users that findUsers matches over all pages. Its criteria block duplicates the one
    * in findUsers, and the two must change together or the page counts and the pages disagree.
    * COUNT(DISTINCT U.U_NAME) is needed because the LEFT JOIN repeats a user once per property; a
    * user with three properties would otherwise count three times.
    */
   @Override
   public int findUsersCount(String keyword, Boolean enabled) {
      try(Session session = getSessionFactory().newSession()) {

         StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT U.U_NAME) FROM MY_USER U\n"
               + "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n");
         // Create sql criteria
         StringBuilder sqlCrit = new StringBuilder();
         if(keyword != null && keyword.length() != 0) {
            sqlCrit.append("(U.U_NAME LIKE #keyword# OR UP.P_VALUE LIKE #keyword#)\n");
         }
         if(enabled != null) {
            if(sqlCrit.length() != 0) {
               sqlCrit.append(" AND ");
            }
            sqlCrit.append("U.U_ENABLED = #uenabled#\n");
         }
         if(sqlCrit.length() != 0) {
            sql.append(" WHERE ");
         }
         sql.append(sqlCrit.toString());
         // End of sql criteria

         return session.addParameter(getSessionFactory().newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).build())
               .addParameter(getSessionFactory().newParameter("uenabled").setValue(enabled).build())
               .querySingle(sql.toString(), Mapper::toInt).orElse(0);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * The ORDER BY on U_NAME keeps each user's rows together for UserWithPropsMapper.
    */
   @Override
   public List<User> findAllUsers() {
      // Returns every user with no filter and no paging. The LEFT JOIN keeps users that have no
      // properties.
      try(Session session = getSessionFactory().newSession()) {

         return session.query("SELECT U.U_NAME, U.U_ENABLED, UP.P_KEY, UP.P_VALUE, " +
               "UP.P_TYPE FROM MY_USER U\n"
               + "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n"
               + "ORDER BY U.U_NAME", new UserWithPropsMapper());
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Uses the same criteria scheme as findUsers, but over MY_ROLE alone, and tests the keyword
    * against name, title and description. Without a join there is one row per role, so paging
    * needs no GROUP BY.
    */
   @Override
   public List<Role> findRoles(@Param("keyword") String keyword, @Param("enabled") Boolean enabled,
                               @Param("startRowIndex") int startRowIndex,
                               @Param("maximumRows") int maximumRows) {
      try(Session session = getSessionFactory().newSession()) {

         StringBuilder sql = new StringBuilder("SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED "
               + "FROM MY_ROLE\n");
         // Create sql criteria
         StringBuilder sqlCrit = new StringBuilder();
         if(keyword != null && keyword.length() != 0) {
            sqlCrit.append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
         }
         if(enabled != null) {
            if(sqlCrit.length() != 0) {
               sqlCrit.append(" AND ");
            }
            sqlCrit.append("R_ENABLED = #renabled#\n");
         }
         if(sqlCrit.length() != 0) {
            sql.append(" WHERE ");
         }
         sql.append(sqlCrit.toString());
         // End of sql criteria
         sql.append("  ORDER BY R_NAME");

         return session.addParameter(getSessionFactory().newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).build())
               .addParameter(getSessionFactory().newParameter("renabled").setValue(enabled).build())
               .setStartRowIndex(startRowIndex).setMaximumRows(maximumRows)
               .query(sql.toString(), OracleUserPermProvider::toRole);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Counts roles under the same criteria as findRoles. The two criteria blocks must stay
    * identical for the count to match the pages.
    */
   @Override
   public int findRolesCount(String keyword, Boolean enabled) {
      try(Session session = getSessionFactory().newSession()) {

         StringBuilder sql = new StringBuilder("SELECT COUNT(R_NAME) FROM MY_ROLE\n");
         // Create sql criteria
         StringBuilder sqlCrit = new StringBuilder();
         if(keyword != null && keyword.length() != 0) {
            sqlCrit.append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
         }
         if(enabled != null) {
            if(sqlCrit.length() != 0) {
               sqlCrit.append(" AND ");
            }
            sqlCrit.append("R_ENABLED = #renabled#\n");
         }
         if(sqlCrit.length() != 0) {
            sql.append(" WHERE ");
         }
         sql.append(sqlCrit.toString());
         // End of sql criteria

         return session.addParameter(getSessionFactory().newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).build())
               .addParameter(getSessionFactory().newParameter("renabled").setValue(enabled).build())
               .querySingle(sql.toString(), Mapper::toInt).orElse(0);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Lists the role names linked to the user in MY_USER_ROLE, sorted by name. The roles' enabled
    * flag is not consulted here.
    */
   @Override
   public List<String> findRolesByUser(@Param("userName") String userName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .query("SELECT R_NAME FROM MY_USER_ROLE WHERE U_NAME = #uname# " +
                     "ORDER BY R_NAME", Mapper::toStr);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Lists the user names linked to the role, sorted; a role with no links gives an empty list.
    */
   @Override
   public List<String> findUsersByRole(@Param("roleName") String roleName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
               .query("SELECT U_NAME FROM MY_USER_ROLE WHERE R_NAME = #rname# " +
                     "ORDER BY U_NAME", Mapper::toStr);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Lists the permission ids granted to the role. The query has no ORDER BY, so the order is not
    * fixed.
    */
   @Override
   public List<Long> findPermsByRole(@Param("roleName") String roleName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
               .query("SELECT PERM_ID FROM MY_ROLE_PERM WHERE R_NAME = #rname#", Mapper::toLong);
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Tests for a MY_USER_ROLE row that pairs the two names; as in the other existence checks, CASE
    * over DUAL yields 1 or 0.
    */
   @Override
   public boolean isUserInRole(@Param("userName") String userName, @Param("roleName") String roleName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
               .querySingle("SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER_ROLE " +
                     "WHERE U_NAME = #uname# AND R_NAME = #rname#) THEN 1 ELSE 0 END FROM DUAL", Mapper::toInt).orElse(0) != 0;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Returns true when the user holds at least one of the given permission ids through any enabled
    * role; one match is enough, not all.
    */
   @Override
   public boolean isPermitted(@Param("userName") String userName, @Param("permissions") int[] permissions) {

      // An absent or empty permission list asks for nothing, so it passes at once without opening
      // a session.
      if(permissions == null || permissions.length == 0) {
         return true;
      }

      try(Session session = getSessionFactory().newSession()) {

         // The ids are joined into one comma-separated string, so {3, 7} becomes "3,7", and placed
         // in the $perms$ slot inside IN (...), unlike the #...# slots used for single values.
         return session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .addParameter(getSessionFactory().newParameter("perms").setValue(StringUtils.join(permissions, ',')).build())
               .addParameter(getSessionFactory().newParameter("renabled").setValue(true).build())
               .querySingle("SELECT CASE WHEN EXISTS\n"
                     + "(SELECT U_NAME FROM MY_USER_ROLE UR\n"
                     + "  INNER JOIN MY_ROLE R ON R.R_NAME = UR.R_NAME"
                     + "  INNER JOIN MY_ROLE_PERM RP ON RP.R_NAME = UR.R_NAME\n"
                     + "WHERE UR.U_NAME = #uname# AND R.R_ENABLED = #renabled#\n"
                     + "AND RP.PERM_ID IN ($perms$)) \n"
                     + "THEN 1 ELSE 0 END FROM DUAL", Mapper::toInt).orElse(0) != 0;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   @Override
   public boolean isUserExists(@Param("userName") String userName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .querySingle("SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER WHERE U_NAME = #uname#) " +
                           "THEN 1 ELSE 0 END FROM DUAL", Mapper::toInt).orElse(0) != 0;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   @Override
   public boolean isRoleExists(@Param("roleName") String roleName) {
      try(Session session = getSessionFactory().newSession()) {

         return session.addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
               .querySingle("SELECT CASE WHEN EXISTS(SELECT R_NAME FROM MY_ROLE WHERE R_NAME = #rname#) " +
                           "THEN 1 ELSE 0 END FROM DUAL", Mapper::toInt).orElse(0) != 0;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Creates the user with a freshly generated password and returns that password in plain form;
    * only its hash is stored. An insert that affects no row returns an empty string before any
    * property is written or anything is committed. Properties are inserted on the same session
    * before the single commit, so the user row and its properties are committed together.
    */
   @Override
   public String addUser(User user) {

      Validators.notNull(user, "user");

      String password = newPassword();
      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(user.getName()).build())
               .addParameter(getSessionFactory().newParameter("upwd").setSize(100).setValue(hashString(password)).build())
               .addParameter(getSessionFactory().newParameter("uenabled").setValue(user.isEnabled()).build())
               .update("INSERT INTO MY_USER (U_NAME, U_PWD, U_ENABLED) VALUES(#uname#, #upwd#, #uenabled#)");
         if(count == 0) {
            // Unsuccessful
            return "";
         }

         insertUserProps(session, user);

         session.commit();

         return password;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Deletes the MY_USER row for the name as given, without trimming, and returns the number of
    * rows deleted, which is 0 for an unknown name.
    */
   @Override
   public int removeUser(String userName) {
      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("uname").setValue(userName).setSize(100).build())
               .update("DELETE FROM MY_USER WHERE U_NAME = #uname#");

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Writes the enabled flag and replaces the whole property set. All MY_USER_PROP rows for the
    * name are deleted and the current map is inserted, so a key removed from the map disappears
    * from the table. The returned count comes from the MY_USER update alone.
    */
   @Override
   public int updateUser(User user) {
      Validators.notNull(user, "user");

      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("uname").setValue(user.getName()).setSize(100).build())
               .addParameter(getSessionFactory().newParameter("uenabled").setValue(user.isEnabled()).build())
               .update("UPDATE MY_USER SET U_ENABLED = #uenabled# WHERE U_NAME = #uname#");

         // Deleting first means the insert below starts from an empty set for this user; without
         // it, keys dropped from the map would stay stored.
         session.addParameter(getSessionFactory().newParameter("uname").setValue(user.getName()).setSize(100).build())
               .update("DELETE FROM MY_USER_PROP WHERE U_NAME = #uname#");
         insertUserProps(session, user);

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Both inputs pass through trimToEmpty, so null becomes an empty string and surrounding spaces
    * are dropped before hashing; " secret " is stored as the hash of "secret". Returns the number
    * of rows updated, which is 0 when no user has that name.
    */
   @Override
   public int updatePassword(String userName, String newPassword) {
      userName = StringUtils.trimToEmpty(userName);
      newPassword = StringUtils.trimToEmpty(newPassword);

      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("uname").setSize(100).setValue(userName).build())
               .addParameter(getSessionFactory().newParameter("upwd").setSize(100).setValue(hashString(newPassword)).build())
               .update("UPDATE MY_USER SET U_PWD = #upwd# WHERE U_NAME = #uname#");

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Inserts one role with all four fields taken from the Role and commits. Its user links and
    * permissions are set separately through assignRoles and assignPerms.
    */
   @Override
   public int addRole(Role role) {
      Validators.notNull(role, "role");

      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("rname").setValue(role.getName()).setSize(100).build())
               .addParameter(getSessionFactory().newParameter("rtitle").setValue(role.getTitle()).setSize(200).build())
               .addParameter(getSessionFactory().newParameter("rdescription").setValue(role.getDescription()).setSize(2000).build())
               .addParameter(getSessionFactory().newParameter("renabled").setValue(role.isEnabled()).build())
               .update("INSERT INTO MY_ROLE (R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED)\n"
                     + "VALUES(#rname#, #rtitle#, #rdescription#, #renabled#)");

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * The name is trimmed, and null becomes empty, before matching, unlike in removeUser. Returns
    * the number of MY_ROLE rows deleted.
    */
   @Override
   public int removeRole(String roleName) {
      roleName = StringUtils.trimToEmpty(roleName);

      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("rname").setValue(roleName).setSize(100).build())
               .update("DELETE FROM MY_ROLE WHERE R_NAME = #rname#");

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Rewrites the title, description and enabled flag of the role found by name. The name is the
    * match key, so it cannot be changed here. Returns 0 for an unknown name.
    */
   @Override
   public int updateRole(Role role) {
      Validators.notNull(role, "role");

      try(Session session = getSessionFactory().newSession()) {

         int count = session.addParameter(getSessionFactory().newParameter("rname").setValue(role.getName()).setSize(100).build())
               .addParameter(getSessionFactory().newParameter("rtitle").setValue(role.getTitle()).setSize(200).build())
               .addParameter(getSessionFactory().newParameter("rdescription").setValue(role.getDescription()).setSize(2000).build())
               .addParameter(getSessionFactory().newParameter("renabled").setValue(role.isEnabled()).build())
               .update("UPDATE MY_ROLE SET R_TITLE = #rtitle#, R_DESCRIPTION = #rdescription#, "
                     + "R_ENABLED = #renabled# WHERE R_NAME = #rname#");

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Generates a new password and stores it through updatePassword, which trims it and opens its
    * own session. The plain password is returned only when a row was updated; otherwise the empty
    * string marks an unknown user.
    */
   @Override
   public String resetPassword(String userName) {
      String newPassword = newPassword();
      int count = updatePassword(userName, newPassword);

      return count != 0 ? newPassword : "";
   }

   /**
    * Replaces the user's role set: every MY_USER_ROLE row for the name is deleted, then one row is
    * inserted per usable role name, and all of it is committed together. Null and whitespace-only
    * names are skipped, and the rest are inserted as given, without trimming. Example: ("ann",
    * "admin", null, " ", "dev") deletes ann's old links, inserts two rows and returns 2; a call
    * with no role names clears all of ann's roles and returns 0.
    */
   @Override
   public int assignRoles(String userName, String... roleNames) {
      // The name is trimmed after the notBlank check, and that trimmed form is used for the delete
      // and for every insert.
      userName = Validators.notBlank(userName, "userName").trim();

      try(Session session = getSessionFactory().newSession()) {

         session.addParameter(getSessionFactory().newParameter("uname").setValue(userName).setSize(100).build())
               .update("DELETE FROM MY_USER_ROLE WHERE U_NAME = #uname#");

         int count = 0;
         if(roleNames != null && roleNames.length != 0) {
            for(String roleName : roleNames) {
               if(roleName == null || StringUtils.isWhitespace(roleName)) {
                  continue;
               }

               count += session.addParameter(getSessionFactory().newParameter("uname").setValue(userName).setSize(100).build())
                     .addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
                     .update("INSERT INTO MY_USER_ROLE (U_NAME, R_NAME) VALUES (#uname#, #rname#)");
            }
         }

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * Replaces the role's permission set the same way: it deletes every MY_ROLE_PERM row for the
    * name, inserts one row per id and commits once. Ids are not filtered, so a repeated id is
    * inserted again, and the count is the number of rows inserted.
    */
   @Override
   public int assignPerms(String roleName, long... permissions) {
      roleName = Validators.notBlank(roleName, "roleName").trim();

      try(Session session = getSessionFactory().newSession()) {

         session.addParameter(getSessionFactory().newParameter("rname").setSize(100).setValue(roleName).build())
               .update("DELETE FROM MY_ROLE_PERM WHERE R_NAME = #rname#");

         int count = 0;
         if(permissions != null && permissions.length != 0) {
            for(long perm : permissions) {
               count += session.addParameter(getSessionFactory().newParameter("rname").setValue(roleName).setSize(100).build())
                     .addParameter(getSessionFactory().newParameter("perm").setValue(perm).build())
                     .update("INSERT INTO MY_ROLE_PERM (R_NAME, PERM_ID) VALUES (#rname#, #perm#)");
            }
         }

         session.commit();

         return count;
      } catch(Exception ex) {
         throw new ServiceException(ex);
      }
   }

   // -------------------- Private methods --------------------
   private void insertUserProps(Session session, User user) {
      // Inserts one MY_USER_PROP row per map entry on the caller's session and leaves the commit
      // to the caller; addUser and updateUser both commit after it.
      Validators.notNull(session, "session");
      Validators.notNull(user, "user");

      // The four Parameter objects are built once and their values are overwritten for each entry.
      // The same objects are added to the session before each insert, so each insert carries the
      // values set just before it.
      Parameter paramUserName = getSessionFactory().newParameter("uname").setSize(100).setValue(user.getName()).build();
      Parameter paramPropKey = getSessionFactory().newParameter("pkey").setSize(100).build();
      Parameter paramPropValue = getSessionFactory().newParameter("pvalue").setSize(2000).build();
      Parameter paramPropType = getSessionFactory().newParameter("ptype").setType(ParameterType.INTEGER).build();

      for(Map.Entry<String, Object> entry : user.entrySet()) {
         // Entries with a null or empty key are skipped with a warning rather than stored.
         if(StringUtils.isEmpty(entry.getKey())) {
            if(log.isWarnEnabled()) {
               log.warn("Empty key of " + user);
            }

            continue;
         }

         paramPropKey.setValue(entry.getKey());
         // A null value is stored as an empty text value. A Number is stored as its toString text
         // with the number type, so Integer 5 becomes "5". Anything else is stored as text through
         // toString, so Boolean true is stored as "true" and reads back as the String "true", not
         // as a Boolean.
         if(entry.getValue() == null) {
            paramPropValue.setValue("");
            paramPropType.setValue(PROP_STRING_TYPE);
         } else if(entry.getValue() instanceof Number) {
            paramPropValue.setValue(entry.getValue().toString());
            paramPropType.setValue(PROP_NUMBER_TYPE);
         } else {
            paramPropValue.setValue(entry.getValue().toString());
            paramPropType.setValue(PROP_STRING_TYPE);
         }

         session.addParameter(paramUserName)
               .addParameter(paramPropKey)
               .addParameter(paramPropValue)
               .addParameter(paramPropType)
               .update("INSERT INTO MY_USER_PROP (U_NAME, P_KEY, P_VALUE, P_TYPE) VALUES(#uname#, #pkey#, #pvalue#, #ptype#)");
      }
   }

   /**
    * Maps only the name and enabled columns and passes null for the properties; findUsers uses it
    * for the paged query and fills in the properties afterwards.
    */
   private static class UserMapper implements Mapper<User> {

      @Override
      public User execute(DbRow row) {
         return new User(row.getString(0), row.getBoolean(1), null);
      }
   }

   /**
    * Maps joined user and property rows. Columns 0 and 1 hold the user, and columns 2 to 4 hold
    * the key, value and type of one property. Rows are grouped through isSame, which is why the
    * queries that use this mapper order by U_NAME.
    */
   private static class UserWithPropsMapper extends ManyToOneMapper<User> {
      @Override
      public User executeOne(DbRow row) {
         return new User(row.getString(0), row.getBoolean(1), null);
      }

      @Override
      protected void executeMany(DbRow row, User user) {
         String key = row.getString(2);
         String value = row.getString(3);
         Integer type = row.getInteger(4);
         // Type 0 reads back as text and any other type as BigDecimal, so a stored Integer 5 ("5",
         // type 1) comes back as BigDecimal 5, not as an Integer. A user without properties gives
         // NULL (findAllUsers selects P_TYPE without NVL) and reads as text.
         user.put(key, type == null || type == PROP_STRING_TYPE? value: new BigDecimal(value));
      }

      /**
       * Names compare with case, as U_NAME does in the queries, so "Ann" and "ANN" stay two users.
       */
      @Override
      protected boolean isSame(User user1, User user2) {
         return StringUtils.equals(user1.getName(), user2.getName());
      }
   }
}
