// Stand-in for the service module's remote-service handle; the app only names it as a type argument.
package com.yingmao.clash.service.remote

interface IRemoteService
