package org.xx.armory.security;

import java.util.List;
import java.util.Optional;

/**
 * 管理角色/用户所需的实现类。
 */
public interface UserPermProvider {
    /**
     * 校验用户的登录信息是否正确。
     *
     * @param userName 用户名。
     * @param password 密码。
     * @return 是否校验通过。
     */
    boolean validateUser(String userName, String password);

    /**
     * 装载指定名称的用户。
     *
     * @param userName 如要装载的用户名。
     * @return 用户信息对象。
     */
    Optional<User> loadUserByName(String userName);

    /**
     * 装载指定名称的角色。
     *
     * @param roleName 要装载的角色名。
     * @return 角色信息对象。
     */
    Optional<Role> loadRoleByName(String roleName);

    /**
     * 分页查找指定名称的用户。
     *
     * @param userNameLike 词语匹配的用户名。
     * @param enabled      是否已启用。
     * @param pageNo       分页号。
     * @param pageSize     页容量。
     * @return 查找到的用户信息。
     */
    List<User> findUsers(String userNameLike, Boolean enabled,
                         int pageNo, int pageSize);

    /**
     * 查找指定名称的用户总数。
     *
     * @param userNameLike 词语匹配的用户名。
     * @param enabled      是否已启用。
     * @return 查找到的用户总数。
     */
    int findUsersCount(String userNameLike, Boolean enabled);

    /**
     * 查找所有用户。
     *
     * @return 查找到的用户信息。
     */
    List<User> findAllUsers();

    /**
     * 分页查找指定名称的角色。
     *
     * @param roleNameLike 词语匹配的角色名。
     * @param enabled      是否已启用。
     * @param pageNo       分页号。
     * @param pageSize     页容量。
     * @return 查找到的角色信息。
     */
    List<Role> findRoles(String roleNameLike, Boolean enabled,
                         int pageNo, int pageSize);

    /**
     * 查找指定名称的角色总数。
     *
     * @param roleNameLike 词语匹配的角色名。
     * @param enabled      是否已启用。
     * @return 查找到的角色总数。
     */
    int findRolesCount(String roleNameLike, Boolean enabled);

    /**
     * 查找指定名称的用户的所属角色。未找到用户时返回空集合。
     *
     * @param userName 用户名。
     * @return 用户所有的角色。
     */
    List<String> findRolesByUser(String userName);

    /**
     * 按角色名查找指定用户的名称。
     *
     * @param roleName 要查找的角色名。
     * @return 角色所拥有的用户名。
     */
    List<String> findUsersByRole(String roleName);

    /**
     * 查找指定名称的角色的权限设置。
     *
     * @param roleName 要查询的角色名。
     * @return 该角色的权限设置。
     */
    List<Long> findPermsByRole(String roleName);

    /**
     * 判断指定的用户是否属于特定的角色。
     *
     * @param userName 要判断的用户名。
     * @param roleName 要判断的角色名。
     * @return 是否属于。
     */
    boolean isUserInRole(String userName, String roleName);

    /**
     * 判断用户是否拥有指定的权限之一。
     *
     * @param userName 要判断的用户名。
     * @param perms    要判断的权限设置。
     * @return 是否拥有指定权限之一。
     */
    boolean isPermitted(String userName, int[] perms);

    /**
     * 判断用户是否存在。
     *
     * @param userName 要判断的用户名。
     * @return 是否存在。
     */
    boolean isUserExists(String userName);

    /**
     * 判断角色是否存在。
     *
     * @param roleName 要判断的角色名。
     * @return 是否存在。
     */
    boolean isRoleExists(String roleName);

    /**
     * 添加指定信息的用户。
     *
     * @param user 要添加的用户信息。
     * @return 生成的用户密码。
     */
    String addUser(User user);

    /**
     * 删除指定名称的用户。
     *
     * @param userName 要删除的用户名。
     * @return 删除的用户数，如果为0表示用户不存在。
     */
    int removeUser(String userName);

    /**
     * 更新指定的用户。
     *
     * @param user 要更新的用户信息。
     * @return 更新的用户数，如果为0表示不存在指定用户。
     */
    int updateUser(User user);

    /**
     * 更新指定名称用户的密码。
     *
     * @param userName 要更新的用户名。
     * @param password 用户的新密码，需要保证为最终存储前的密码形式（如加过MD5）。
     * @return 更新的用户数，如果为0表示不存在指定用户。
     */
    int updatePassword(String userName, String password);

    /**
     * 添加指定名称的角色。
     *
     * @param role 要添加的角色。
     * @return 添加的角色数。
     */
    int addRole(Role role);

    /**
     * 删除指定名称的角色。
     *
     * @param roleName 要删除的角色名。
     * @return 删除的角色数，如果为0表示角色不存在。
     */
    int removeRole(String roleName);

    /**
     * 更新角色的信息。
     *
     * @param role 要更新的角色。
     * @return 更新的角色数。
     */
    int updateRole(Role role);

    /**
     * 重置要更新的用户的密码。
     *
     * @param userName 要重置密码的用户名。
     * @return 新密码。
     */
    String resetPassword(String userName);

    /**
     * 为指定用户分配指定的角色。
     *
     * @param userName  要分配角色的用户名。
     * @param roleNames 要分配的角色名。
     * @return 添加的用户角色关联数。
     */
    int assignRoles(String userName, String... roleNames);

    /**
     * 为指定角色分配指定的权限。
     *
     * @param roleName 要分配权限的角色名。
     * @param perms    要分配的权限。
     * @return 添加的角色权限关联数。
     */
    int assignPerms(String roleName, long... perms);
}
