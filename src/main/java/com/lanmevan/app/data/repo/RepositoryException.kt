package com.lanmevan.app.data.repo

/** Thrown by repositories when input or referenced data is rejected. */
class RepositoryException(message: String) : Exception(message)
