package com.garrimex.yzjzyxltgfmlaz;

// 定义一个final类，表示这个类不能被继承
public final class Manifest {

    // 定义一个final的嵌套类permission，表示这个类也不能被继承
    public final static class permission {

        // 定义一个权限常量，表示接收MI推送的权限
        public static final String MIPUSH_RECEIVE = "com.garrimex.yzjzyxltgfmlaz.permission.MIPUSH_RECEIVE";
    }
}
